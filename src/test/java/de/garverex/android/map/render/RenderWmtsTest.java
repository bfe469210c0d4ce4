/*
 * Serves a WMTS tile matrix set from the local OwsServer, with its origin at (X0, Y0) and matrix 0
 * at scale denominator SCALE0. A WMTS layer is stored in a task and rendered, then the tile at the
 * view centre is worked out from the last tile request and checked against the expected colour.
 * Requests go through KVP and REST templates, and the tile span is also computed for EPSG:4326.
 * The offline test first renders online to fill the raster cache, then copies that cache into the
 * basic directory with capabilities and a cached region, and renders again offline.
 */
package de.garverex.android.map.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import android.graphics.Color;
import android.preference.PreferenceManager;

import app.util.ConnectionManager;
import app.util.FileNames;

import de.garverex.android.map.MapApplication;
import de.garverex.android.map.rendering.raster.ows.wmts.TileMatrix;
import de.garverex.android.map.rendering.raster.ows.wmts.TileMatrixSet;
import de.garverex.riwajump.model.TaskModel;
import de.garverex.riwajump.model.layerable.WMTSLayerModel;
import de.garverex.riwajump.model.style.WMTSStyleModel;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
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

/** WMTS tiles from the stand-in, placed by MapView's render. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MapApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderWmtsTest {

    /**
     * Top-left origin of the tile matrices and the scale denominator of matrix 0.
     */
    static final double X0 = 400000, Y0 = 5600000, SCALE0 = 20000;
    final Context ctx = RuntimeEnvironment.getApplication();
    final OwsServer server = new OwsServer();

    @Before
    public void setUp() throws Exception {
        ConnectionManager.setMode(ctx, MapHost.APP_ID, ConnectionManager.ConnectionMode.ONLINE);
        server.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static WMTSLayerModel named(WMTSLayerModel layer, String name) {
        layer.setName(name);
        return layer;
    }

    MapHost host() throws Exception {
        WMTSStyleModel style = new WMTSStyleModel();
        style.setServerURL(server.wmtsUrl());
        style.setVersion("1.0.0");
        style.setLayerName("tiles");
        style.setTileMatrixSet("set");
        style.setFormat("image/png");
        style.setStyle("default");
        // The layer reads the server URL, layer name, matrix set and format from this style.
        TaskModel task = MapHost.storeTask(MapHost.layer(named(new WMTSLayerModel(), "Luftbild"), "2001_7", style));
        task.getBlackboard().put("CRS", "25832");
        return MapHost.start();
    }

    /** The view centre lies in the tile of the matrix last asked for, and shows its colour. */
    void assertCentreTile(Bitmap map, Envelope e, String request) {
        // Takes the matrix number from either the KVP TILEMATRIX=n& parameter or the REST path
        // /set/n/. Only a single digit is matched.
        Matcher m = Pattern.compile("(?i)TILEMATRIX=(\\d)&|/set/(\\d)/").matcher(request);
        assertTrue(request, m.find());
        int matrix = Integer.parseInt(m.group(1) != null ? m.group(1) : m.group(2));
        // Span of one tile in model units: tile pixels × scale denominator × 0.28 mm, the standard
        // pixel size of WMTS. Each matrix level halves it. With 256 px tiles, matrix 0 spans 256 ×
        // 20000 × 0.00028 = 1433.6 units.
        double span = OwsServer.TILE * SCALE0 / (1 << matrix) * 0.28e-3;
        // Columns count right from X0.
        int col = (int) Math.floor((e.centre().x - X0) / span);
        // Rows count down from Y0. For a centre at (X0 + 500, Y0 - 500) in matrix 0 that gives
        // column 0 and row 0.
        int row = (int) Math.floor((Y0 - e.centre().y) / span);
        assertEquals(OwsServer.colorOf(matrix, row, col), map.getPixel(200, 150));
    }

    @Test
    public void tilesByKvpArePlacedByMatrixRowAndColumn() throws Exception {
        // The last argument chooses REST templates when true and KVP requests when false.
        server.setWmts("tiles", "EPSG:25832", X0, Y0, SCALE0, false);
        MapHost host = host();
        Envelope e = new Envelope(X0 + 300, X0 + 700, Y0 - 650, Y0 - 350);

        Bitmap map = host.render(e);

        List<String> requests = server.requests();
        String tile = requests.stream().filter(r -> r.contains("GetTile")).reduce((a, b) -> b).get();
        assertTrue(host.messages.toString(), host.messages.isEmpty());
        // The viewport's envelope is used, not e, so the centre matches what was actually drawn.
        assertCentreTile(map, host.mapView.getViewport().getEnvelope(), tile);
    }

    @Test
    public void tilesByRestTemplate() throws Exception {
        server.setWmts("tiles", "EPSG:25832", X0, Y0, SCALE0, true);
        MapHost host = host();
        Envelope e = new Envelope(X0 + 1300, X0 + 1700, Y0 - 1650, Y0 - 1350);

        Bitmap map = host.render(e);

        String tile = server.requests().stream().filter(r -> r.contains("/rest/")).reduce((a, b) -> b).get();
        assertCentreTile(map, host.mapView.getViewport().getEnvelope(), tile);
    }

    @Test
    public void tileSpanInDegreesForEpsg4326() {
        TileMatrixSet set = new TileMatrixSet();
        set.setSupportedCRS("EPSG:4326");
        TileMatrix matrix = new TileMatrix(set);
        matrix.setScaleDenominator(SCALE0);
        matrix.setTileWidth(256);

        // In EPSG:4326 the metre span is divided by 111319.49 metres per degree at the equator.
        assertEquals(256 * SCALE0 * 0.28e-3 / 111319.49, matrix.computeTileSpanX(ctx), 1e-9);
    }

    @Test
    public void offlineTilesComeFromTheCacheWithTheCachedRegionOutlined() throws Exception {
        server.setWmts("tiles", "EPSG:25832", X0, Y0, SCALE0, false);
        File basic = new File(ctx.getFilesDir(), "basic");
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("de.garverex.bgm.basicdir", basic.getPath()).commit();
        Envelope e = new Envelope(X0 + 300, X0 + 700, Y0 - 650, Y0 - 350);
        // Rendering online first fills the online raster cache that is copied below.
        Bitmap online = host().render(e);
        // the tiles as an offline import leaves them: under the service (task 2001) with capabilities and cached regions
        File service = new File(basic, "2001");
        // Copies the cached tiles from the first external files directory into the service folder.
        FileUtils.copyDirectory(new File(FileNames.getExternalFilesDirs(ctx, null)[0], "onlinerastercache"), service);
        // Takes the first folder under wmts, which holds the tiles of this one layer.
        File dir = new File(service, "wmts").listFiles()[0];
        // Fetched while the server still runs, because it is stopped right after.
        try (InputStream in = new URL(server.wmtsUrl() + "?SERVICE=WMTS&REQUEST=GetCapabilities&VERSION=1.0.0").openStream()) {
            FileUtils.copyInputStreamToFile(in, new File(dir, "capabilities.xml"));
        }
        // The cached region covers view offsets 400..600 across and 50..250 up from the bottom. At
        // one unit per pixel that is pixel x 100..300 and pixel y 50..250.
        double x0 = X0 + 400, x1 = X0 + 600, y0 = Y0 - 600, y1 = Y0 - 400;
        FileUtils.writeStringToFile(new File(dir, "regions.wkt"), "POLYGON((" + x0 + " " + y0 + ", " + x1 + " " + y0 + ", "
                + x1 + " " + y1 + ", " + x0 + " " + y1 + ", " + x0 + " " + y0 + "))\n", StandardCharsets.UTF_8);
        server.stop();
        ConnectionManager.setMode(ctx, MapHost.APP_ID, ConnectionManager.ConnectionMode.OFFLINE);
        // a cached tile is decoded here first: without it, after the other render tests, Robolectric's native graphics
        // aborted the JVM ("JniConstants: Class not found: java/nio/ShortBuffer") when the render decoded the cached tiles
        File tile = FileUtils.listFiles(service, new String[]{"png"}, true).iterator().next();
        assertEquals(256, android.graphics.BitmapFactory.decodeFile(tile.getPath()).getWidth());

        MapHost host = MapHost.start();
        Bitmap map = host.render(e);

        // Pixel (250, 120) lies inside the cached region, so the offline render must match the
        // online one there.
        assertEquals(online.getPixel(250, 120), map.getPixel(250, 120));
        // the outline (255, 77, 148) straddles pixel edges: its pixels are tinted, the grey and white tiles are not
        assertTrue(pink(map.getPixel(100, 120)) && pink(map.getPixel(200, 50)) && !pink(online.getPixel(100, 120)));
    }

    /**
     * True for a colour whose red clearly exceeds its green and whose blue also exceeds its green.
     * Neutral greys and white never pass.
     */
    static boolean pink(int pixel) {
        return Color.red(pixel) > Color.green(pixel) + 50 && Color.blue(pixel) > Color.green(pixel);
    }
}
