/*
 * Inserts two geonotes, one open and one done, sets the symbol preferences to a blue square of
 * size 10, then builds a fresh map host, renders a 400 × 300 envelope and draws the view into a
 * bitmap. Pixel checks cover the symbol colour and the done mark, and findFeatures checks that hit
 * testing answers from the drawn symbols. MapHost singletons are dropped after every test, so each
 * test builds its own layer.
 */
package de.garverex.android.map.render;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;

import app.obrovex.ObrovexStore;

import de.garverex.android.feature.Feature;
import de.garverex.android.map.MapApplication;
import de.garverex.android.map.geonotes.Geonotes;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.GeometryFactory;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Geonotes drawn by MapView.onDraw in the symbol, colour and size of the preferences, done ones checked. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MapApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderGeonoteLayerTest {

    final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void dropLayer() throws Exception {
        // MapHost singletons outlive a test, so they are dropped here to keep the next test from
        // reusing this layer and the preferences it read.
        MapHost.dropSingletons();
    }

    /**
     * Stores one note row. The done flag goes in as a byte, 0 for open and 1 for done, and the
     * point is built in model units.
     */
    static void note(Context ctx, String name, double x, double y, int done) {
        Map<String, Object> row = new HashMap<>();
        row.put("bezeichnung", name);
        row.put("date_created", new Date());
        row.put("chk_erledigt", (byte) done);
        row.put("geom", new GeometryFactory().createPoint(new Coordinate(x, y)));
        new ObrovexStore().insertObrovex(ctx, Geonotes.APP, row);
    }

    @Test
    public void notesInPreferredSymbolWithDoneMarksAndHits() throws Exception {
        // The geonote tables must exist before note() inserts into them.
        Geonotes.createTables(ctx);
        note(ctx, "Schacht", 100, 100, 0);
        note(ctx, "Hydrant", 300, 100, 1);
        // commit() writes synchronously, so the symbol, colour and size are stored before the
        // layer below is built.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("de.garverex.obrovex.symbol", "square")
                .putInt("de.garverex.obrovex.symcolor", Color.BLUE).putInt("de.garverex.obrovex.symsize", 10).commit();
        // Drops anything built before the preferences changed, so the host started next reads the
        // new symbol settings.
        MapHost.dropSingletons();
        MapHost.storeTask();
        MapHost host = MapHost.start();
        host.render(new Envelope(0, 400, 0, 300));

        Bitmap screen = MapViewDrawTest.draw(host);

        // squares of 2 x 10 px around each note; the done note carries the green check mark
        assertEquals(Color.BLUE, screen.getPixel(100 + 8, 200 - 8));
        // Screen y is 300 minus model y, so the note at model (100, 100) sits at screen (100,
        // 200). The same offset of (4, -5) from the done note at x 300 lands on its check mark
        // instead of blue.
        assertEquals(Color.BLUE, screen.getPixel(100 + 4, 200 - 5));
        assertEquals(Color.GREEN, screen.getPixel(300 + 4, 200 - 5));
        // Model (50, 100) is 50 units left of the open note, well outside its square, so nothing
        // is found.
        assertEquals(0, host.mapView.getRenderingManager().findFeatures(new GeometryFactory().createPoint(new Coordinate(50, 100))).size());
        // Model (108, 108) maps to screen (108, 192), the same square corner whose colour was
        // checked above.
        List<Feature> hit = host.mapView.getRenderingManager().findFeatures(new GeometryFactory().createPoint(new Coordinate(108, 108)));
        assertEquals(1, hit.size());
        assertEquals("Schacht", hit.get(0).getString("bezeichnung"));
    }
}
