/*
 * Starts a local OwsServer on a free port before each test and serves two WMS layers over the same
 * bounds. WMS layers are stored in a task through MapHost and rendered in ONLINE mode. The tests
 * then check the rendered pixels and the last GetMap request the server recorded. One test points
 * two layers at a closed port and checks that render still finishes and reports both failures by
 * layer key.
 */
package de.garverex.android.map.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import app.util.ConnectionManager;

import de.garverex.android.map.MapApplication;
import de.garverex.riwajump.model.layerable.WMSLayerModel;
import de.garverex.riwajump.model.style.WMSStyleModel;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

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

/** WMS layers drawn by MapView's render from the stand-in WMS. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MapApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderWmsTest {

    final OwsServer server = new OwsServer();

    @Before
    public void setUp() throws Exception {
        ConnectionManager.setMode(RuntimeEnvironment.getApplication(), MapHost.APP_ID, ConnectionManager.ConnectionMode.ONLINE);
        // Port 0 lets the server bind any free port. Layers get the actual address from wmsUrl().
        server.start(0);
        server.addWmsLayer("dop", 400000, 5500000, 500000, 5600000);
        server.addWmsLayer("alkis", 400000, 5500000, 500000, 5600000);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * reduce((a, b) -> b) keeps the last matching request. get() throws when no GetMap request was
     * made at all.
     */
    String lastGetMap() {
        return server.requests().stream().filter(r -> r.contains("GetMap")).reduce((a, b) -> b).get();
    }

    /**
     * Builds a layer under its key that asks for one layer name as PNG with the given version and
     * SRS.
     */
    public static WMSLayerModel wms(String key, String url, String version, String srs, String layer) {
        WMSStyleModel style = new WMSStyleModel();
        style.setServerURL(url);
        style.setVersion(version);
        style.setSRS(srs);
        style.setFormat("image/png");
        style.setLayerNames(Arrays.asList(layer));
        return MapHost.layer(new WMSLayerModel(key), key, style);
    }

    @Test
    public void getMapImageFillsTheView() throws Exception {
        MapHost.storeTask(wms("dop", server.wmsUrl(), "1.1.1", "EPSG:25832", "dop"));
        MapHost host = MapHost.start();

        // The envelope spans 400 × 300 model units, giving a 400 px wide map at one unit per
        // pixel.
        Bitmap map = host.render(new Envelope(450000, 450400, 5550000, 5550300));

        assertEquals(400, map.getWidth());
        assertEquals(OwsServer.colorOf("dop"), map.getPixel(200, 150));
        assertEquals(0xFF000000, map.getPixel(0, 0));
        assertTrue(host.messages.isEmpty());
        // The map info text starts with the scale, written as "1 :".
        assertTrue(host.mapInfo.getText().toString().startsWith("1 :"));
        String getMap = lastGetMap();
        // Under 1.1.1 the BBOX starts with minX then minY, here 450000 and 5550000.
        assertTrue(getMap, getMap.contains("&SRS=EPSG:25832") && getMap.contains("BBOX=450000.0,5550000.0,"));
    }

    @Test
    public void version130WritesEpsg4326BboxInLatLonOrder() throws Exception {
        server.setWmsSrs("EPSG:4326");
        MapHost.storeTask(wms("dop", server.wmsUrl(), "1.3.0", "EPSG:4326", "dop"));
        MapHost host = MapHost.start();

        host.render(new Envelope(8, 9, 50, 51));

        String getMap = lastGetMap();
        assertTrue(getMap, getMap.contains("&CRS=EPSG:4326"));
        // Compares against the envelope the viewport actually shows, rather than the one passed to
        // render. For 1.3.0 with EPSG:4326 the BBOX must start with minY then minX.
        Envelope shown = host.mapView.getViewport().getEnvelope();
        assertTrue(getMap, getMap.contains("BBOX=" + shown.getMinY() + "," + shown.getMinX() + ","));
    }

    @Test
    public void failingLayersGiveTheirSlotBack() throws Exception {
        int dead;
        // Opens and closes a socket on a free port, leaving a port with nothing listening, so
        // requests to it fail to connect.
        try (ServerSocket s = new ServerSocket(0)) {
            dead = s.getLocalPort();
        }
        String deadUrl = "http://127.0.0.1:" + dead + "/wms";
        MapHost.storeTask(
                wms("a", deadUrl, "1.1.1", "EPSG:25832", "dop"),
                wms("b", deadUrl, "1.1.1", "EPSG:25832", "dop"),
                wms("c", server.wmsUrl(), "1.1.1", "EPSG:25832", "alkis"));
        MapHost host = MapHost.start();

        AtomicReference<Bitmap> result = new AtomicReference<>();
        // Renders on its own thread so a hanging render fails the test after 10 s instead of
        // blocking the run.
        Thread t = new Thread(() -> {
            try {
                result.set(host.render(new Envelope(450000, 450400, 5550000, 5550300)));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        t.join(10000);

        assertTrue("render did not return within 10 s", !t.isAlive());
        // Layer c comes from the live server and must still fill the view despite the two failing
        // layers before it.
        assertEquals(OwsServer.colorOf("alkis"), result.get().getPixel(200, 150));
        String messages = String.join("", host.messages);
        // Each failure message names its layer key in parentheses.
        assertTrue(messages, messages.contains("(a)") && messages.contains("(b)"));
    }
}
