/*
 * Sends synthetic touch events to the MapView and checks that a drag and a pinch change the
 * viewport and lead to a new WMS request. setUp starts a local WMS stub, stores a task with one
 * layer pointing at it, renders a 400 by 300 unit extent and keeps that envelope as before.
 * Gesture results are committed asynchronously, so each test polls with waitFor. It first waits
 * for the envelope to change, then waits for the stub to log a GetMap request for the new
 * envelope.
 */
package de.garverex.android.map.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import app.util.ConnectionManager;

import de.garverex.android.map.MapApplication;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.locationtech.jts.geom.Envelope;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.ows.OwsServer;

/** One-finger pan and pinch zoom on the MapView, committed to the viewport and rendered again. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MapApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewGestureTest {

    final OwsServer server = new OwsServer();
    MapHost host;
    Envelope before;

    @Before
    public void setUp() throws Exception {
        ConnectionManager.setMode(RuntimeEnvironment.getApplication(), MapHost.APP_ID, ConnectionManager.ConnectionMode.ONLINE);
        // Port 0 lets the stub pick a free port; wmsUrl then carries that port.
        server.start(0);
        server.addWmsLayer("dop", 400000, 5500000, 500000, 5600000);
        MapHost.storeTask(RenderWmsTest.wms("dop", server.wmsUrl(), "1.1.1", "EPSG:25832", "dop"));
        host = MapHost.start();
        // The initial render makes the viewport's envelope and scale known before any gesture is
        // sent.
        host.render(new Envelope(450000, 450400, 5550000, 5550300));
        before = host.mapView.getViewport().getEnvelope();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static MotionEvent event(long t, int action, float... xy) {
        // Coordinates come in x, y pairs, so n pointers need 2n floats. Pointer i gets id i, in
        // the same order as the pairs.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Down time 0 for every event, so all of them belong to one gesture starting at time 0.
        return MotionEvent.obtain(0, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    void touch(MotionEvent... events) {
        for (MotionEvent e : events) {
            host.mapView.dispatchTouchEvent(e);
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 500 rounds of 10 ms, about five seconds, and then fails on the final
        // check.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    boolean renderedAt(Envelope e) {
        // Matches only the start of the BBOX parameter, minX and minY, so a request counts however
        // its max values are written.
        return server.requests().stream().anyMatch(r -> r.contains("BBOX=" + e.getMinX() + "," + e.getMinY() + ","));
    }

    @Test
    public void dragPansByPixelsOverScale() throws Exception {
        double scale = host.mapView.getViewport().getScale();

        touch(event(0, MotionEvent.ACTION_DOWN, 200, 150),
                event(100, MotionEvent.ACTION_MOVE, 250, 150),
                event(200, MotionEvent.ACTION_MOVE, 300, 150),
                // the finger rests before it lifts: no fling
                event(900, MotionEvent.ACTION_MOVE, 300, 150),
                event(1000, MotionEvent.ACTION_UP, 300, 150));

        waitFor(() -> !host.mapView.getViewport().getEnvelope().equals(before));
        Envelope after = host.mapView.getViewport().getEnvelope();
        // Moving the finger 100 px to the right shifts the map the other way. With scale in pixels
        // per map unit, minX drops by 100 / scale, y stays the same, and the tolerance is 1.5 px
        // in map units.
        assertEquals(before.getMinX() - 100 / scale, after.getMinX(), 1.5 / scale);
        assertEquals(before.getMinY(), after.getMinY(), 1.5 / scale);
        waitFor(() -> renderedAt(host.mapView.getViewport().getEnvelope()));
    }

    @Test
    public void pinchDoublesTheScaleAroundTheFocus() throws Exception {
        double scale = host.mapView.getViewport().getScale();
        // The second pointer's index 1 is packed into the action's pointer-index bits, as Android
        // expects for POINTER_DOWN and POINTER_UP.
        int down2 = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int up2 = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

        // The fingers spread symmetrically: spans 200, 360, 540, 720, with the midpoint always at
        // (200, 150), the centre of the 400x300 view. So the zoom focus is the view centre.
        touch(event(0, MotionEvent.ACTION_DOWN, 100, 150),
                event(10, down2, 100, 150, 300, 150),
                // the detector starts once the span passed its slop (here at 360); 720 doubles it
                event(100, MotionEvent.ACTION_MOVE, 20, 150, 380, 150),
                event(200, MotionEvent.ACTION_MOVE, -70, 150, 470, 150),
                event(300, MotionEvent.ACTION_MOVE, -160, 150, 560, 150),
                event(1000, up2, -160, 150, 560, 150),
                event(1500, MotionEvent.ACTION_MOVE, -160, 150),
                event(1600, MotionEvent.ACTION_UP, -160, 150));

        waitFor(() -> !host.mapView.getViewport().getEnvelope().equals(before));
        Envelope after = host.mapView.getViewport().getEnvelope();
        // The span grows from 360 to 720 after the detector starts, so the scale should double
        // within 5 %. The centre stays within 2 px, expressed in map units.
        assertEquals(2 * scale, host.mapView.getViewport().getScale(), 0.05 * scale);
        assertEquals(before.centre().x, after.centre().x, 2 / scale);
        assertEquals(before.centre().y, after.centre().y, 2 / scale);
        waitFor(() -> renderedAt(host.mapView.getViewport().getEnvelope()));
    }
}
