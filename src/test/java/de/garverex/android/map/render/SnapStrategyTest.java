/*
 * Builds the parcel scene from RenderVectorLayerTest and adds a third square, 150..250, that
 * overlaps parcel 1. The scene is rendered at one model unit per pixel, and the snap distance is
 * set to 13. The line and intersection snap strategies are then asked for points near the drawn
 * outlines. Both strategies are switched on and off through static setters, so they are switched
 * back on after every test.
 */
package de.garverex.android.map.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.feature2.FeatureProvider;
import app.snap.IntersectionSnapStrategy;
import app.snap.LineSnapStrategy;
import app.snap.SnapController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Snapping to what the map drew: the parcels 100..200 (nr 1) and 250..300 (nr 2) plus a square
 * 150..250 crossing nr 1, one model unit per pixel, snap distance 13 dp (13 px at mdpi).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnapStrategyTest {
    MapHost host;

    @Before
    public void drawParcels() throws Exception {
        // Reuses the other test's setup to create the table and store parcels 1 and 2 in OFFLINE
        // mode.
        new RenderVectorLayerTest().storeFeatures();
        // Square 150..250 × 150..250. Its bottom edge at y 150 crosses the right edge of parcel 1
        // at x 200.
        new FeatureProvider(MapHost.APP_ID, RenderVectorLayerTest.KEY).insertRow(RuntimeEnvironment.getApplication(),
                RenderVectorLayerTest.TABLE, RenderVectorLayerTest.row(3, 150, 150, 250));
        MapHost.storeTask(RenderVectorLayerTest.parcels());
        host = MapHost.start();
        // Snapping is checked against this render, so it must finish before any snapPoint call.
        host.render(new Envelope(0, 400, 0, 300));
        SnapController.setSnapDistance(13);
    }

    @After
    public void enableAgain() {
        // The enabled flags are static and would otherwise stay off for later tests.
        LineSnapStrategy.setEnabled(true);
        IntersectionSnapStrategy.setEnabled(true);
    }

    @Test
    public void lineSnapTakesTheVertexOrAPointOfTheSegmentWithinTheDistance() {
        LineSnapStrategy line = new LineSnapStrategy();
        // Tap (104, 97) is 5 units from the corner (100, 100) of parcel 1, and the vertex wins.
        assertTrue(new Coordinate(100, 100).equals2D(line.snapPoint(host.mapView, new Coordinate(104, 97))));

        // Tap (120, 105) lies 5 units above parcel 1's bottom edge, so the result lands on that
        // edge at y 100.
        Coordinate onEdge = line.snapPoint(host.mapView, new Coordinate(120, 105));
        assertEquals(100, onEdge.y, 1e-6);
        assertTrue(onEdge.toString(), onEdge.distance(new Coordinate(120, 105)) <= 13);

        // Model (50, 50) is more than 13 units from every outline.
        assertNull(line.snapPoint(host.mapView, new Coordinate(50, 50)));
    }

    @Test
    public void intersectionSnapTakesTheCrossingOfTwoOutlines() {
        // The crossing (200, 150) is √32 ≈ 5.7 units from the tap, within the distance.
        Coordinate crossing = new IntersectionSnapStrategy().snapPoint(host.mapView, new Coordinate(204, 146));
        assertTrue(String.valueOf(crossing), new Coordinate(200, 150).equals2D(crossing, 1e-6));
        // one outline alone crosses nothing
        assertNull(new IntersectionSnapStrategy().snapPoint(host.mapView, new Coordinate(120, 105)));
    }

    @Test
    public void disabledStrategiesLeaveThePointAsItIs() {
        // as the map settings' check boxes switch them
        LineSnapStrategy.setEnabled(false);
        IntersectionSnapStrategy.setEnabled(false);
        SnapController snap = new SnapController();
        Coordinate tapped = new Coordinate(104, 97);

        // With both strategies off, snap returns the tapped point unchanged and wasSnapped()
        // reports false.
        assertTrue(tapped.equals2D(snap.snap(host.mapView, tapped)));
        assertEquals(false, snap.wasSnapped());
        // Turning intersection snapping back on takes effect on the next snap call, without a new
        // controller.
        IntersectionSnapStrategy.setEnabled(true);
        assertTrue(new Coordinate(200, 150).equals2D(snap.snap(host.mapView, new Coordinate(204, 146)), 1e-6));
    }
}
