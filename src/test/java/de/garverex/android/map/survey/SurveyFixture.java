/*
 * Prepares local survey data for the survey tests. It clears static survey state and writes login
 * preferences, then creates the survey tables through one feature provider and fills them with
 * projects, height systems and codes. The constructor must run first, tables() next and point()
 * only after that, because point() reads the project id that tables() records. The row and schema
 * helpers take flat arrays of alternating names and values or classes.
 */
package de.garverex.android.map.survey;

import android.content.Context;

import app.feature.FeatureSchema;
import app.feature2.FeatureProvider;
import app.render.SurveyRenderer;
import app.survey.SurveyManager;

import de.garverex.android.map.ui.SurveyActivity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;

/** The survey tables of module 1038/1018 as a survey import leaves them, filled with a few rows. */
final class SurveyFixture {

    /**
     * Shared so other tests can build point geometries the same way, for example when moving a
     * point in SurveyStoreTest.
     */
    static final GeometryFactory GF = new GeometryFactory();

    final Context ctx;
    /**
     * Every table of the fixture is created and written through this one provider, and tests reach
     * it directly to change rows.
     */
    final FeatureProvider store = new FeatureProvider("map.0", "1038_1018");
    /**
     * The id string returned when "Kanal Nord" is inserted. It stays null until tables() runs.
     */
    String projectId;

    SurveyFixture(Context ctx) {
        this.ctx = ctx;
        // These resets clear static state a previous test may have left behind: the survey cache,
        // the line and polygon renderer types, and a start block set by
        // SurveyDataActivity.setBlocked.
        SurveyManager.clearCache();
        SurveyRenderer.clearType(app.map.AppConstants.GeometryAction.LINE.ordinal());
        SurveyRenderer.clearType(app.map.AppConstants.GeometryAction.POLYGON.ordinal());
        SurveyActivity.allowActivity();
        // the login the survey screens find after the start screen
        android.preference.PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString("de.riwa.con_server_key", "http://127.0.0.1:8080")
                .putString("de.riwa.con_user_key", "demo").putInt("de.garverex.pref.conn.adminid", 5).commit();
    }

    /**
     * The varargs hold pairs of attribute name and class. An odd count throws
     * ArrayIndexOutOfBoundsException, and a non-String name throws ClassCastException.
     */
    static FeatureSchema schema(String table, Object... nameAndClass) {
        FeatureSchema schema = new FeatureSchema();
        schema.setSchemaName(table);
        for (int i = 0; i < nameAndClass.length; i += 2) {
            schema.addAttribute((String) nameAndClass[i], (Class<?>) nameAndClass[i + 1]);
        }
        return schema;
    }

    /**
     * The stores are created before any row is inserted, since insertRow writes into them.
     * Returning this lets callers chain point() after tables().
     */
    SurveyFixture tables() {
        store.createFeatureStore(ctx, schema("so_vm_projekt_tbd", "value", String.class, "id_status", Integer.class));
        store.createFeatureStore(ctx, schema("so_vm_punkte", "id_vm_projekt", Integer.class, "nummer", String.class,
                "code", String.class, "geom", Geometry.class, "hoehe", Float.class, "hochwert", Double.class,
                "rechtswert", Double.class, "lage_genauigkeit_gps", Double.class, "hoehen_genauigkeit_gps", Double.class,
                "id_vm_ursprung", Integer.class, "id_hoehensystem", Integer.class, "bemerkung", String.class,
                "date_created", Date.class, "user_created", String.class));
        store.createFeatureStore(ctx, schema("so_vm_code_tbd", "active", Byte.class, "external_id", Integer.class,
                "short_value", String.class, "value", String.class, "id_vm_symbol", Integer.class));
        store.createFeatureStore(ctx, schema("so_vm_kat_tbd", "short_value", String.class, "value", String.class));
        store.createFeatureStore(ctx, schema("so_vm_hoehensystem_tbd", "value", String.class, "active", Byte.class));
        // Only the first project, with status 1, becomes the current project. "Alt" with status 2
        // stands for a finished one.
        projectId = row("so_vm_projekt_tbd", "value", "Kanal Nord", "id_status", 1);
        row("so_vm_projekt_tbd", "value", "Alt", "id_status", 2);
        row("so_vm_hoehensystem_tbd", "value", "DHHN92", "active", (byte) 1);
        row("so_vm_hoehensystem_tbd", "value", "DHHN2016", "active", (byte) 1);
        row("so_vm_code_tbd", "active", (byte) 1, "external_id", 1, "short_value", "SW", "value", "Schacht");
        // An inactive code among two active ones lets screens check that inactive codes are
        // filtered.
        row("so_vm_code_tbd", "active", (byte) 0, "external_id", 2, "short_value", "ALT", "value", "Alt");
        row("so_vm_code_tbd", "active", (byte) 1, "external_id", 3, "short_value", "SK", "value", "Schieber");
        return this;
    }

    /**
     * Values go into a HashMap, so a name given twice keeps only its later value.
     */
    String row(String table, Object... nameAndValue) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < nameAndValue.length; i += 2) values.put((String) nameAndValue[i], nameAndValue[i + 1]);
        return store.insertRow(ctx, table, values);
    }

    /** A point of the current project; synced points carry an external id. */
    String point(String number, String remark, boolean synced) {
        // Every point sits at the same coordinate, 4468000/5333000, which the map tap and the
        // envelope query aim at. Integer.valueOf fails if tables() has not set projectId.
        String id = row("so_vm_punkte", "id_vm_projekt", Integer.valueOf(projectId), "nummer", number, "code", "SW",
                "geom", GF.createPoint(new Coordinate(4468000, 5333000)), "bemerkung", remark,
                "hoehe", 101.5f, "date_created", new Date(), "user_created", "demo");
        // A synced point is marked by giving it the external id 900 after the insert.
        if (synced) store.updateFeatureRow(ctx, "so_vm_punkte", Integer.parseInt(id), map("_extid", 900L), false);
        return id;
    }

    static Map<String, Object> map(String key, Object value) {
        Map<String, Object> m = new HashMap<>();
        m.put(key, value);
        return m;
    }
}
