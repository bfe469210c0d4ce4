package de.garverex.android.map.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import app.feature.FeatureSchema;
import app.feature2.FeatureProvider;
import app.util.ConnectionManager;

import de.garverex.android.feature.Feature;
import de.garverex.android.map.MapApplication;
import de.garverex.android.map.R;
import de.garverex.riwajump.model.FeaturestoreMetadataModel;
import de.garverex.riwajump.model.layerable.LayerModel;
import de.garverex.riwajump.model.style.BasicStyleModel;
import de.garverex.riwajump.model.style.ColorModel;
import de.garverex.riwajump.model.style.ColorThemingStyleModel;
import de.garverex.riwajump.model.style.StyleModel;
import de.garverex.riwajump.model.style.LineStyleModel;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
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

/** A vector layer read from the local data store, drawn by MapView's render and hit-tested. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MapApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderVectorLayerTest {

    public static final String KEY = "1038_1018";
    public static final String TABLE = "flurstueck";
    static final GeometryFactory GF = new GeometryFactory();
    final Context ctx = RuntimeEnvironment.getApplication();

    /** Two squares: 100..200 x 100..200 (nr 1) and 250..300 x 100..150 (nr 2). */
    @Before
    public void storeFeatures() {
        ConnectionManager.setMode(ctx, MapHost.APP_ID, ConnectionManager.ConnectionMode.OFFLINE);
        FeatureProvider store = new FeatureProvider(MapHost.APP_ID, KEY);
        FeatureSchema schema = new FeatureSchema();
        schema.setSchemaName(TABLE);
        schema.addAttribute("nr", Integer.class);
        schema.addAttribute("art", String.class);
        schema.addAttribute("geom", Geometry.class);
        store.createFeatureStore(ctx, schema);
        store.insertRow(ctx, TABLE, row(1, 100, 100, 200));
        store.insertRow(ctx, TABLE, row(2, 250, 100, 300));
    }

    public static Map<String, Object> row(int nr, double x0, double y0, double x1) {
        Map<String, Object> row = new HashMap<>();
        row.put("nr", nr);
        row.put("art", nr == 1 ? "A" : "B");
        row.put("geom", GF.toGeometry(new Envelope(x0, x1, y0, y0 + (x1 - x0))));
        return row;
    }

    static BasicStyleModel fill(int r, int g, int b) {
        BasicStyleModel style = new BasicStyleModel();
        style.setFillColor(new ColorModel(r, g, b, 255));
        LineStyleModel line = new LineStyleModel();
        line.setLineColor(new ColorModel(0, 0, 255, 255));
        line.setLineWidthFloat(4);
        style.setLineBase(line);
        return style;
    }

    public static LayerModel parcels() {
        return parcels(fill(255, 0, 0));
    }

    static LayerModel parcels(StyleModel style) {
        LayerModel layer = MapHost.layer(new LayerModel("Flurstücke"), KEY, style);
        FeaturestoreMetadataModel fmd = new FeaturestoreMetadataModel();
        fmd.setStrDatastoreName(KEY);
        fmd.setStrDatatypeName(TABLE);
        layer.setFmd(fmd);
        return layer;
    }

    @Test
    public void fillsWithEdgesOverTheBackground() throws Exception {
        MapHost.storeTask(parcels());
        MapHost host = MapHost.start();

        // 1 model unit = 1 pixel; model y 0 is the bottom row
        Bitmap map = host.render(new Envelope(0, 400, 0, 300));

        assertTrue(host.messages.toString(), host.messages.isEmpty());
        assertEquals(0xFFFF0000, map.getPixel(150, 300 - 150));
        assertEquals(0xFF0000FF, map.getPixel(100, 300 - 150));
        assertEquals(ctx.getColor(R.color.map_background), map.getPixel(50, 50));
        assertEquals(ctx.getColor(R.color.map_background), map.getPixel(225, 300 - 150));
    }

    @Test
    public void discreteThemePaintsEachClassInItsColour() throws Exception {
        Map<Object, BasicStyleModel> classes = new LinkedHashMap<>();
        classes.put("A", fill(0, 255, 0));
        classes.put("B", fill(255, 255, 0));
        ColorThemingStyleModel theme = new ColorThemingStyleModel("str(\"art\")", classes, fill(128, 128, 128));
        theme.setEnabled(true);
        MapHost.storeTask(parcels(theme));
        MapHost host = MapHost.start();

        Bitmap map = host.render(new Envelope(0, 400, 0, 300));

        assertEquals(0xFF00FF00, map.getPixel(150, 300 - 150));
        assertEquals(0xFFFFFF00, map.getPixel(275, 300 - 125));
    }

    @Test
    public void hitTestAnswersFromWhatWasDrawn() throws Exception {
        MapHost.storeTask(parcels());
        MapHost host = MapHost.start();
        host.render(new Envelope(0, 400, 0, 300));

        List<Feature> hit = host.mapView.getRenderingManager().findFeatures(GF.createPoint(new Coordinate(275, 125)));
        List<Feature> miss = host.mapView.getRenderingManager().findFeatures(GF.createPoint(new Coordinate(50, 50)));

        assertEquals(1, hit.size());
        assertEquals(2, ((Number) hit.get(0).getAttribute("nr")).intValue());
        assertTrue(miss.isEmpty());
    }
}
