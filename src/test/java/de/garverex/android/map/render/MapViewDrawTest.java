/*
 * Checks what MapView draws: the rendered map bitmap under an overlay added through its
 * RenderingManager, and a single error dialog when a WMS layer cannot be reached. The @Before
 * method sets the connection mode to ONLINE for APP_ID. Every test stores its task before starting
 * MapHost, because start builds the activity that reads it. The static helpers red and draw are
 * shared with OverlayTest.
 */
package de.garverex.android.map.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import app.util.ConnectionManager;

import de.garverex.android.map.MapApplication;
import de.garverex.android.map.R;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import overlay.GeometryOverlay;

/** MapView.onDraw over the rendered bitmap, overlays on top, and render errors in a dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MapApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewDrawTest {

    final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void online() {
        // Runs before each test so the WMS layer in renderErrorOpensOneDialog is actually
        // requested and not skipped in offline mode.
        ConnectionManager.setMode(ctx, MapHost.APP_ID, ConnectionManager.ConnectionMode.ONLINE);
    }

    static Paint red() {
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        // A 6 px stroke makes the track point wide enough that the probed pixel lies inside it.
        paint.setStrokeWidth(6);
        return paint;
    }

    static Bitmap draw(MapHost host) {
        // The bitmap has the same size as MapHost's 400x300 layout, so the whole view fits onto it
        // pixel for pixel.
        Bitmap screen = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        host.mapView.draw(new Canvas(screen));
        return screen;
    }

    @Test
    public void drawsTheMapBitmapAndTheTrackPoint() throws Exception {
        MapHost.storeTask();
        MapHost host = MapHost.start();
        // Extent 0..400 by 0..300 on a 400x300 view gives one unit per pixel with y flipped: the
        // track point at (100, 100) lands on pixel (100, 300 - 100 = 200).
        host.mapView.getViewport().applyExtent(new Envelope(0, 400, 0, 300), null, false);
        host.mapView.repaint();
        GeometryOverlay track = host.mapView.getRenderingManager().getOrCreateLayer("TRACK_POINT", red());
        track.setCoordinates(new Coordinate[]{new Coordinate(100, 100)});

        Bitmap screen = draw(host);

        // (100, 200) is the track point; (300, 50) is far from it and shows only the background
        // colour of the empty map.
        assertEquals(Color.RED, screen.getPixel(100, 200));
        assertEquals(ctx.getColor(R.color.map_background), screen.getPixel(300, 50));
        host.mapView.getRenderingManager().removeLayer(track);
        assertEquals(ctx.getColor(R.color.map_background), draw(host).getPixel(100, 200));
    }

    @Test
    public void renderErrorOpensOneDialog() throws Exception {
        int dead;
        // Binding to port 0 picks a free port; closing the socket leaves a port with nothing
        // listening, so every WMS request fails.
        try (ServerSocket s = new ServerSocket(0)) {
            dead = s.getLocalPort();
        }
        MapHost.storeTask(RenderWmsTest.wms("a", "http://127.0.0.1:" + dead + "/wms", "1.1.1", "EPSG:25832", "dop"));
        MapHost host = MapHost.start();

        host.mapView.repaint();
        host.mapView.repaint();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // Two repaints each fail, yet only one dialog may be shown; idling the main looper first
        // runs the posted UI work that opens it.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        String message = Shadows.shadowOf((android.app.AlertDialog) ShadowDialog.getShownDialogs().get(0)).getMessage().toString();
        assertTrue(message, message.contains("Error retrieving data for layer a (a)"));
    }
}
