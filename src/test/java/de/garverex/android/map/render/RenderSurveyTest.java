/*
 * Creates the survey point, code and symbol tables, then stores two points with code SW. One of
 * them gets an external id through updateFeatureRow. A two-point line sketch is added to
 * SurveyRenderer. The host's render output and its drawn view are both sampled: the point with the
 * external id shows in the render, and the other shows in the onDraw output. SurveyRenderer's line
 * type, SurveyManager's cache and the MapHost singletons are static, so they are cleared after the
 * test.
 */
package de.garverex.android.map.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import app.feature.FeatureSchema;
import app.feature2.FeatureProvider;
import app.map.AppConstants;
import app.render.SurveyRenderer;
import app.survey.GeometryRecord;
import app.survey.SurveyManager;

import de.garverex.android.feature.Feature;
import de.garverex.android.map.MapApplication;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Survey points (unsynced in MapView.onDraw, synced by the render) with their code symbols, and the line sketch. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MapApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderSurveyTest {

    static final GeometryFactory GF = new GeometryFactory();
    final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Each test creates a new store on the same datastore name and key, so these tables live
     * wherever the provider persists them.
     */
    final FeatureProvider store = new FeatureProvider("map.0", "1038_1018");

    @After
    public void clear() throws Exception {
        // The sketch points added with addLinePoint are held statically under the LINE type.
        // Clearing them keeps a later test from drawing this sketch.
        SurveyRenderer.clearType(AppConstants.GeometryAction.LINE.ordinal());
        SurveyManager.clearCache();
        MapHost.dropSingletons();
    }

    /**
     * Takes alternating column names and values, so an odd-length argument list ends in an index
     * error. It returns the ID string that insertRow gives back.
     */
    String row(String table, Object... nameAndValue) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < nameAndValue.length; i += 2) {
            values.put((String) nameAndValue[i], nameAndValue[i + 1]);
        }
        return store.insertRow(ctx, table, values);
    }

    /**
     * Same pairing as row(), with column classes in place of values.
     */
    void table(String name, Object... nameAndClass) {
        FeatureSchema schema = new FeatureSchema();
        schema.setSchemaName(name);
        for (int i = 0; i < nameAndClass.length; i += 2) {
            schema.addAttribute((String) nameAndClass[i], (Class<?>) nameAndClass[i + 1]);
        }
        store.createFeatureStore(ctx, schema);
    }

    /**
     * The values map passed to updateFeatureRow: a non-null _extid is what sets the synced point
     * apart from the unsynced one.
     */
    static Map<String, Object> extid() {
        Map<String, Object> m = new HashMap<>();
        m.put("_extid", 900L);
        return m;
    }

    @Test
    public void pointsWithCodeSymbolsAndTheSketchWithItsSegmentLength() throws Exception {
        table("so_vm_punkte", "id_vm_projekt", Integer.class, "code", String.class, "geom", Geometry.class,
                "date_created", Date.class, "user_created", String.class, "bemerkung", String.class, "hoehe", Float.class);
        table("so_vm_code_tbd", "active", Byte.class, "external_id", Integer.class, "short_value", String.class,
                "value", String.class, "id_vm_symbol", Integer.class);
        table("so_vm_symbol_tbd", "short_value", String.class);
        // The symbol row's ID is parsed as a number to link the code SW to it, so insertRow must
        // return a numeric ID here.
        String symbol = row("so_vm_symbol_tbd", "short_value", "schacht");
        row("so_vm_code_tbd", "active", (byte) 1, "external_id", 1, "short_value", "SW", "value", "Schacht",
                "id_vm_symbol", Integer.valueOf(symbol));
        row("so_vm_punkte", "id_vm_projekt", 1, "code", "SW", "geom", GF.createPoint(new Coordinate(100, 200)), "user_created", "demo");
        String synced = row("so_vm_punkte", "id_vm_projekt", 1, "code", "SW", "geom", GF.createPoint(new Coordinate(300, 200)), "user_created", "demo");
        // Sets _extid on the second point only, making it the synced point that the render draws.
        store.updateFeatureRow(ctx, "so_vm_punkte", Integer.parseInt(synced), extid(), false);
        // Clears the cached survey data and singletons so that the host started below reads the
        // rows stored above.
        SurveyManager.clearCache();
        MapHost.dropSingletons();
        // The two sketch points span 300 model units along model y 50, which is screen row 250.
        SurveyRenderer.addLinePoint(new GeometryRecord(GF.createPoint(new Coordinate(50, 50)), 1, 1f, true, "1"));
        SurveyRenderer.addLinePoint(new GeometryRecord(GF.createPoint(new Coordinate(350, 50)), 1, 1f, true, "2"));
        MapHost.storeTask();
        MapHost host = MapHost.start();

        Bitmap map = host.render(new Envelope(0, 400, 0, 300));
        Bitmap screen = MapViewDrawTest.draw(host);

        // the code's symbol, a 20 px square: its corners lie outside the 10 px circle drawn without a symbol
        assertEquals(Color.rgb(0, 100, 0), map.getPixel(300 + 8, 100 - 8));
        // Model y 200 is screen row 100, so (108, 92) is a corner of the unsynced point's 20 px
        // symbol at model (100, 200). It appears in the onDraw output, not in the render bitmap.
        assertEquals(Color.rgb(139, 69, 19), screen.getPixel(100 + 8, 100 - 8));
        // The midpoint of the sketch line between x 50 and x 350 on screen row 250.
        assertEquals(Color.BLUE, screen.getPixel(200, 250));
        // Scans a box just above the line's midpoint, screen rows 228 to 245, for any blue label
        // pixel. The exact glyph position is not checked.
        boolean label = false;
        for (int x = 170; x < 240 && !label; x++) {
            for (int y = 228; y < 246 && !label; y++) {
                label = screen.getPixel(x, y) == Color.BLUE;
            }
        }
        assertTrue("no segment label above the sketch line", label);
        // Model (308, 208) lies inside the synced point's 20 px square, and the hit must be that
        // row's ID.
        List<Feature> hit = host.mapView.getRenderingManager().findFeatures(GF.createPoint(new Coordinate(308, 208)));
        assertEquals(1, hit.size());
        assertEquals(synced, hit.get(0).getID());
    }
}
