/*
 * Renders CAD layers, whose features each carry their own style in attribute columns, and checks
 * single pixels of the map bitmap. The offline test creates a local feature store with the CAD
 * columns and fills it with rows of several CAD layer names. It writes a symbol file where the
 * offline loader looks for it, then shows only layer A through a CadStyleModel. The online test
 * serves the same table, a symbol and a second table from a WebGIS stub. It draws a CAD symbol row
 * next to a point layer that uses a built-in symbol. Both render a 400 by 300 unit extent, so
 * pixel y = 300 - map y.
 */
package de.garverex.android.map.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import app.feature.FeatureSchema;
import app.feature2.FeatureProvider;
import app.svg.FileStorage;
import app.util.ConnectionManager;

import de.garverex.android.map.MapApplication;
import de.garverex.android.map.R;
import de.garverex.riwajump.model.FeaturestoreMetadataModel;
import de.garverex.riwajump.model.layerable.CadLayerModel;
import de.garverex.riwajump.model.style.CadStyleModel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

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

/** A CAD layer: style from each feature's attributes, only the visible CAD layer names loaded. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MapApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderCadLayerTest {

    static final String KEY = "1077_1018";
    static final GeometryFactory GF = new GeometryFactory();
    final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The store is bound to APP_ID and KEY, the same key the CAD layer and its metadata use in the
     * offline test.
     */
    final FeatureProvider store = new FeatureProvider(MapHost.APP_ID, KEY);
    /** The columns of a CAD table: each feature carries its own style. */
    static final Object[] CAD_COLUMNS = {"layername", String.class, "renderfill", Boolean.class, "fillcolor", Integer.class,
            "linecolor", Integer.class, "linewidth", Double.class, "symbol", String.class, "symsize", Double.class,
            "symori", Double.class, "text", String.class, "textsize", Double.class, "textori", Double.class,
            "textfont", String.class, "fill", String.class, "fillwidth", Double.class, "linepattern", String.class,
            "geom", Geometry.class};
    /** A module symbol: a magenta square filling its box. */
    static final byte[] SQUARE_SVG = ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"10\" height=\"10\">"
            + "<rect width=\"10\" height=\"10\" fill=\"#ff00ff\"/></svg>").getBytes(StandardCharsets.UTF_8);

    static FeaturestoreMetadataModel fmd(String store, String type) {
        FeaturestoreMetadataModel fmd = new FeaturestoreMetadataModel();
        fmd.setStrDatastoreName(store);
        fmd.setStrDatatypeName(type);
        return fmd;
    }

    /**
     * Every row sets layername and geom; the rest come as name, value pairs, and columns not named
     * stay unset.
     */
    void row(String layer, Geometry geom, Object... nameAndValue) {
        Map<String, Object> row = new HashMap<>();
        row.put("layername", layer);
        row.put("geom", geom);
        for (int i = 0; i < nameAndValue.length; i += 2) {
            row.put((String) nameAndValue[i], nameAndValue[i + 1]);
        }
        store.insertRow(ctx, "cad", row);
    }

    @Test
    public void drawsAreasLinesSymbolsAndTextsOfVisibleCadLayers() throws Exception {
        // Offline, so features and the symbol file are read from local storage and no server is
        // asked.
        ConnectionManager.setMode(ctx, MapHost.APP_ID, ConnectionManager.ConnectionMode.OFFLINE);
        FeatureSchema schema = new FeatureSchema();
        schema.setSchemaName("cad");
        // CAD_COLUMNS alternates name and type, so the loop steps by two.
        for (int i = 0; i < CAD_COLUMNS.length; i += 2) {
            schema.addAttribute((String) CAD_COLUMNS[i], (Class<?>) CAD_COLUMNS[i + 1]);
        }
        store.createFeatureStore(ctx, schema);
        // A and B get the same green filled square; only layer visibility tells them apart in the
        // image.
        row("A", GF.toGeometry(new Envelope(20, 120, 20, 120)), "renderfill", true, "fillcolor", 0xFF00FF00);
        row("B", GF.toGeometry(new Envelope(140, 240, 20, 120)), "renderfill", true, "fillcolor", 0xFF00FF00);
        row("A", GF.createLineString(new Coordinate[]{new Coordinate(20, 200), new Coordinate(380, 200)}),
                "linecolor", 0xFF0000FF, "linewidth", 4.0);
        row("A", GF.createPoint(new Coordinate(320, 70)), "symbol", "stern", "symsize", 40.0);
        row("A", GF.createPoint(new Coordinate(150, 260)), "text", "CAD", "textsize", 30.0);
        // the module's symbols as the import stores them, read by SvgLoader offline
        File dir = FileStorage.resolveFile(ctx, "1077");
        // The symbol file is named after the row's symbol value, "stern", so the offline loader
        // finds the square for that row.
        dir.mkdirs();
        Files.write(new File(dir, "1077.stern.svg").toPath(), SQUARE_SVG);

        CadStyleModel cad = new CadStyleModel();
        // Both CAD layer names get an id, but only A is made visible, so B's rows should not
        // appear.
        cad.addMapLayerID("A", 1);
        cad.addMapLayerID("B", 2);
        cad.addMapLayerVisi("A");
        CadLayerModel layer = MapHost.layer(new CadLayerModel("Kanal"), KEY, cad);
        layer.setFmd(fmd(KEY, "cad"));
        MapHost.storeTask(layer);
        MapHost host = MapHost.start();

        Bitmap map = host.render(new Envelope(0, 400, 0, 300));

        int background = ctx.getColor(R.color.map_background);
        // (70, 70) is the centre of A's square and shows green. (190, 70) is the centre of B's
        // square and shows background, because B is hidden. The line at map y 200 lands on row 100
        // in blue. The symbol at (320, 70) shows the SVG's magenta.
        assertEquals(0xFF00FF00, map.getPixel(70, 300 - 70));
        assertEquals(background, map.getPixel(190, 300 - 70));
        assertEquals(0xFF0000FF, map.getPixel(250, 300 - 200));
        assertEquals(0xFFFF00FF, map.getPixel(320, 300 - 70));
        boolean text = false;
        // The text point is at map y 260, i.e. row 40. The box covers rows 10..59 and x 150..249,
        // and any non-background pixel there counts as text.
        for (int x = 150; x < 250 && !text; x++) {
            for (int y = 10; y < 60 && !text; y++) {
                text = map.getPixel(x, y) != background;
            }
        }
        assertTrue("no text pixels", text);
    }

    @Test
    public void moduleSymbolFromTheServerAndAssetSymbolDrawOnline() throws Exception {
        stubs.webgis.WebGisServer server = new stubs.webgis.WebGisServer();
        server.addUser("demo", "Demo", "geheim");
        server.addModule("demo", 1078, "Kataster", false, 1 << 20);
        server.addStructure(1078, 1018, 1, 1, "c0ffee-1018");
        server.addTable(1078, 1018, "cad", "gid", CAD_COLUMNS);
        // Values follow CAD_COLUMNS order: layer A, four unset style values, symbol "grenzstein"
        // of size 40, eight more unset values, then the point at (100, 150).
        server.insert(1078, 1018, "cad", "A", null, null, null, null, "grenzstein", 40.0, null, null, null, null, null, null, null, null,
                GF.createPoint(new Coordinate(100, 150)));
        server.addTable(1078, 1018, "schacht", "gid", "nr", Integer.class, "geom", Geometry.class);
        server.insert(1078, 1018, "schacht", 1, GF.createPoint(new Coordinate(300, 150)));
        server.putSymbol(1078, "grenzstein", SQUARE_SVG);
        server.start(0);
        // Connection settings are written to the default preferences; commit writes them before
        // the login that follows.
        android.preference.PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString("de.riwa.con_server_key", server.url()).putString("de.riwa.con_user_key", "demo")
                .putString("de.riwa.con_pwd_key", new app.util.LegacyDesCipher().encrypt("geheim")).commit();
        // The shared ConnectionManager instance is logged out here and again in finally, so the
        // session does not span tests.
        ConnectionManager.getInstance().logout();
        ConnectionManager.setMode(ctx, MapHost.APP_ID, ConnectionManager.ConnectionMode.ONLINE);
        try {
            CadStyleModel cad = new CadStyleModel();
            cad.addMapLayerID("A", 1);
            cad.addMapLayerVisi("A");
            CadLayerModel layer = MapHost.layer(new CadLayerModel("Grenzen"), "1078_1018", cad);
            layer.setFmd(fmd("1078_1018", "cad"));
            // the app's own survey code symbol, from the built-in symbol store
            de.garverex.riwajump.model.style.BasicStyleModel style = new de.garverex.riwajump.model.style.BasicStyleModel();
            de.garverex.riwajump.model.style.SymbolStyleModel symbol = new de.garverex.riwajump.model.style.SymbolStyleModel();
            symbol.setStrStorename("_buildIn");
            // The symbol name is passed with its surrounding quotes, as the style expects it.
            symbol.setStrPtSymbol("\"schacht.svg\"");
            symbol.setEnabled(true);
            style.setSymStyle(symbol);
            style.setRenderingSymbol(true);
            de.garverex.riwajump.model.layerable.LayerModel points = MapHost.layer(
                    new de.garverex.riwajump.model.layerable.LayerModel("Schächte"), "1078_1018", style);
            points.setFmd(fmd("1078_1018", "schacht"));
            MapHost.storeTask(layer, points);

            Bitmap map = MapHost.start().render(new Envelope(0, 400, 0, 300));

            // both squares reach their corners, outside the circle drawn without a symbol
            assertEquals(0xFFFF00FF, map.getPixel(100 + 18, 150 - 18));
            // Both symbols are 40 units wide around their points. A corner offset of 18 or 21 lies
            // inside a square but outside a radius-20 circle, so matching the centre colour there
            // shows the square symbol was drawn.
            assertEquals(map.getPixel(300, 150), map.getPixel(300 + 21, 150 - 21));
        } finally {
            // Resetting the mode to null and stopping the stub keep later tests from seeing this
            // server or mode.
            ConnectionManager.getInstance().logout();
            ConnectionManager.setMode(ctx, MapHost.APP_ID, (ConnectionManager.ConnectionMode) null);
            server.stop();
        }
    }
}
