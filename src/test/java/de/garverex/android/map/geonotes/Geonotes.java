/*
 * Static fixtures for the geonote tests. createTables builds the photo and note tables through
 * ObrovexStore's own table methods, called by reflection, then builds the colour and task-type
 * tables from FeatureSchema definitions and clears the store's caches. It must run before note,
 * which inserts a point-geometry row through ObrovexStore. listIntent, jpeg and galleryImage
 * supply the list screen's intent, image bytes and a media store picture for the other tests.
 */
package de.garverex.android.map.geonotes;

import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import app.feature.FeatureSchema;
import app.feature2.FeatureProvider;
import app.obrovex.ObrovexStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.robolectric.Robolectric;

/** Test fixtures: the geonote tables made by the store's own table code, notes and the map's intents. */
public final class Geonotes {

    /**
     * One app id, used for the FeatureProvider, for note inserts and as the list intent's extra,
     * so all of them point at the same store.
     */
    public static final String APP = "map.0";

    private Geonotes() {
    }

    /** The note and photo tables as ObrovexStore.createSchema makes them (without the base map SRID lookup). */
    public static void createTables(Context ctx) throws Exception {
        FeatureProvider provider = new FeatureProvider(APP, "1174_1018", false);
        for (String name : new String[] {"createFotoTable", "createObrovexTable"}) {
            // The two methods take different parameter lists, so the lookup and the invocation
            // below both branch on the name.
            Method m = name.equals("createFotoTable")
                    ? ObrovexStore.class.getDeclaredMethod(name, Context.class, FeatureProvider.class)
                    : ObrovexStore.class.getDeclaredMethod(name, Context.class, boolean.class, FeatureProvider.class);
            // getDeclaredMethod can return a non-public method; setAccessible allows it to be
            // invoked.
            m.setAccessible(true);
            if (name.equals("createFotoTable")) {
                // The receiver is null because both methods are invoked as static methods.
                m.invoke(null, ctx, provider);
            } else {
                // true is passed as the boolean argument of createObrovexTable.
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
        // Runs only after all four tables exist.
        ObrovexStore.clearCaches();
    }

    public static String note(Context ctx, String name, double x, double y, long time) {
        Map<String, Object> row = new HashMap<>();
        row.put("bezeichnung", name);
        // time is epoch milliseconds, stored as a Date.
        row.put("date_created", new Date(time));
        // Both flag columns start at 0 as bytes.
        row.put("chk_freigegeben", (byte) 0);
        row.put("chk_erledigt", (byte) 0);
        // A JTS point with x and y as its coordinates, stored in geom.
        row.put("geom", new GeometryFactory().createPoint(new Coordinate(x, y)));
        // Returns the String that insertObrovex returns for the new row.
        return new ObrovexStore().insertObrovex(ctx, APP, row);
    }

    /** The map menu's intent for the geonote list. */
    public static Intent listIntent(Context ctx) {
        de.garverex.android.map.ui.GeonotesListActivity.clearFirstRun();
        return new Intent(ctx, de.garverex.android.map.ui.GeonotesListActivity.class)
                .putExtra("de.garverex.intent.extra.appid", APP);
    }

    /** A small JPEG (real bytes under the native graphics mode). */
    public static byte[] jpeg() {
        // An 8 by 6 bitmap filled blue, compressed to JPEG at quality 90; real encoding needs the
        // native graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A picture in the device gallery (the media stand-in): its file under Pictures and its content Uri. */
    public static Uri galleryImage(Context ctx, byte[] jpeg) throws Exception {
        // Registers the media provider on every call; the file pick.jpg in public Pictures is
        // overwritten each time.
        Robolectric.setupContentProvider(mediastore.DownloadsProvider.class, "media");
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "pick.jpg");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), jpeg);
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        // DATA points the row at the written file, so reads through the Uri find the bytes.
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // Returns the Uri the provider assigns to the new image row.
        return ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }
}
