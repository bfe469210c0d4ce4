package de.garverex.android.map.geonotes;

import android.content.Context;
import android.content.Intent;

import app.feature.FeatureSchema;
import app.feature2.FeatureProvider;
import app.obrovex.ObrovexStore;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;

/** Test fixtures: the geonote tables made by the store's own table code, notes and the map's intents. */
public final class Geonotes {

    public static final String APP = "map.0";

    private Geonotes() {
    }

    /** The note and photo tables as ObrovexStore.createSchema makes them (without the base map SRID lookup). */
    public static void createTables(Context ctx) throws Exception {
        FeatureProvider provider = new FeatureProvider(APP, "1174_1018", false);
        for (String name : new String[] {"createFotoTable", "createObrovexTable"}) {
            Method m = name.equals("createFotoTable")
                    ? ObrovexStore.class.getDeclaredMethod(name, Context.class, FeatureProvider.class)
                    : ObrovexStore.class.getDeclaredMethod(name, Context.class, boolean.class, FeatureProvider.class);
            m.setAccessible(true);
            if (name.equals("createFotoTable")) {
                m.invoke(null, ctx, provider);
            } else {
                m.invoke(null, ctx, true, provider);
            }
        }
        // the colour and task-type tables as createSchema makes them
        FeatureSchema colors = new FeatureSchema();
        colors.setSchemaName("so_gn_farbe_tbd");
        colors.addAttribute("argb", Integer.class);
        provider.createFeatureStore(ctx, colors);
        FeatureSchema types = new FeatureSchema();
        types.setSchemaName("so_gn_aufgabenart_tbd");
        types.addAttribute("value", String.class);
        types.addAttribute("active", Byte.class);
        types.addAttribute("id_farbe", Integer.class);
        provider.createFeatureStore(ctx, types);
        ObrovexStore.clearCaches();
    }

    public static String note(Context ctx, String name, double x, double y, long time) {
        Map<String, Object> row = new HashMap<>();
        row.put("bezeichnung", name);
        row.put("date_created", new Date(time));
        row.put("chk_freigegeben", (byte) 0);
        row.put("chk_erledigt", (byte) 0);
        row.put("geom", new GeometryFactory().createPoint(new Coordinate(x, y)));
        return new ObrovexStore().insertObrovex(ctx, APP, row);
    }

    /** The map menu's intent for the geonote list. */
    public static Intent listIntent(Context ctx) {
        de.garverex.android.map.ui.GeonotesListActivity.clearFirstRun();
        return new Intent(ctx, de.garverex.android.map.ui.GeonotesListActivity.class)
                .putExtra("de.garverex.intent.extra.appid", APP);
    }
}
