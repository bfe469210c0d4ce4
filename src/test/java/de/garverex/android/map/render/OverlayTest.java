/*
 * Draws the RenderingManager's named overlays over the map and probes single pixels of the result.
 * Each test stores an empty task, starts MapHost and sets a 0..400 by 0..300 extent. On the
 * 400x300 view this maps one unit to one pixel, with pixel y = 300 - map y. Overlays are fetched
 * by name with getOrCreateLayer, and their coordinates are set directly. The TRIANGLE constant is
 * shared by the track-line and polygon tests.
 */
package de.garverex.android.map.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import de.garverex.android.map.MapApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import overlay.ArrowLayer;
import overlay.GeometryOverlay;
import overlay.MeasureText;

/** Overlays of the rendering manager drawn over the map. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MapApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayTest {

    static final Coordinate[] TRIANGLE = {new Coordinate(100, 100), new Coordinate(300, 100), new Coordinate(200, 250)};

    @Test
    public void trackLinesAreStrokedNotFilled() throws Exception {
        MapHost.storeTask();
        MapHost host = MapHost.start();
        host.mapView.getViewport().applyExtent(new Envelope(0, 400, 0, 300), null, false);
        // a stroke paint, as the map's GPS track passes it
        Paint blue = MapViewDrawTest.red();
        blue.setColor(Color.BLUE);
        // Reuses the red 6 px stroke paint, recoloured blue, for the TRACK_LINES overlay.
        host.mapView.getRenderingManager().getOrCreateLayer("TRACK_LINES", blue).setCoordinates(TRIANGLE);

        Bitmap screen = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        host.mapView.getRenderingManager().paintStyledLayers(new Canvas(screen));

        // The triangle's base runs at map y 100, which is pixel row 200, so (200, 200) lies on the
        // stroke. (200, 150) is inside the triangle and stays fully transparent (0), showing the
        // inside is not filled.
        assertEquals(Color.BLUE, screen.getPixel(200, 200));
        assertEquals(0, screen.getPixel(200, 150));
    }

    @Test
    public void polygonOverlayRejectsABowTie() throws Exception {
        MapHost.storeTask();
        GeometryOverlay polygons = MapHost.start().mapView.getRenderingManager().getOrCreateLayer("GEOMETRIES_POLYGONS", new Paint());

        // The four points cross in a bow tie, so the ring intersects itself. A rejected ring gives
        // a non-null result and adds nothing; the triangle gives null and adds one geometry.
        polygons.setCoordinates(new Coordinate[]{new Coordinate(0, 0), new Coordinate(10, 10), new Coordinate(10, 0), new Coordinate(0, 10)});
        assertNotNull(polygons.addCoordinatesToGeometries());
        assertEquals(0, polygons.getGeometries2().getNumGeometries());

        polygons.setCoordinates(TRIANGLE);
        assertNull(polygons.addCoordinatesToGeometries());
        assertEquals(1, polygons.getGeometries2().getNumGeometries());
    }

    @Test
    public void lineMeasureLabelsTheSegmentWithItsLength() throws Exception {
        MapHost.storeTask();
        MapHost host = MapHost.start();
        host.render(new Envelope(0, 400, 0, 300));
        GeometryOverlay measure = host.mapView.getRenderingManager().getOrCreateLayer("LINE_MEASURE", MapViewDrawTest.red());
        measure.setCoordinates(new Coordinate[]{new Coordinate(50, 150), new Coordinate(350, 150)});

        Bitmap screen = MapViewDrawTest.draw(host);

        // The segment runs along map y 150, which is pixel row 150, so (100, 150) is on the red
        // line.
        assertEquals(Color.RED, screen.getPixel(100, 150));
        boolean label = false;
        // Searches a box just above the middle of the segment (x 170..239, rows 128..145) for any
        // blue pixel of the label.
        for (int x = 170; x < 240 && !label; x++) {
            for (int y = 128; y < 146 && !label; y++) {
                label = screen.getPixel(x, y) == Color.BLUE;
            }
        }
        assertTrue("no length label above the segment", label);
        // The segment is 350 - 50 = 300 units long, so the label text must read 300.00m.
        String text = MeasureText.buildLabel(host, measure);
        assertTrue(text, text.contains("300.00m"));
    }

    @Test
    public void stakeOutAxisIsShiftedByTheOffset() throws Exception {
        MapHost.storeTask();
        MapHost host = MapHost.start();
        host.render(new Envelope(0, 400, 0, 300));
        ArrowLayer axis = (ArrowLayer) host.mapView.getRenderingManager().getOrCreateLayer("TELTANEX_AXIS", MapViewDrawTest.red());
        // The axis runs vertically at x = 100 from y 50 to 250. With offset 20 it is drawn at x =
        // 120: pixel (120, 100) is map y 200 on the shifted axis, and (100, 100) on the unshifted
        // line is not red.
        axis.setOffset(20);
        // axis start, axis end, foot of the position, position
        axis.setCoordinates(new Coordinate[]{new Coordinate(100, 50), new Coordinate(100, 250), new Coordinate(100, 150), new Coordinate(300, 150)});

        Bitmap screen = MapViewDrawTest.draw(host);

        assertEquals(Color.RED, screen.getPixel(120, 100));
        // The line from the foot (100, 150) to the position (300, 150) lies on pixel row 150, so
        // (250, 150) is on it.
        assertEquals(Color.RED, screen.getPixel(250, 150));
        assertTrue(screen.getPixel(100, 100) != Color.RED);
    }
}
