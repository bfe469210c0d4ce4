/*
 * Stores two parcels in a local OFFLINE datastore before each test. They are drawn through one
 * layer built by MapHost with a chosen style and rendered over a 400 × 300 envelope at one model
 * unit per pixel. The tests sample pixels to check plain fills and edges, discrete, range and
 * dynamic themes, script colours, dash patterns and labels. Hit tests run against what the render
 * drew. row(), parcels() and storeFeatures() are also reused by SnapStrategyTest to build the same
 * scene.
 */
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
import de.garverex.riwajump.model.style.TextStyleModel;
import de.garverex.riwajump.model.style.theme.DynamicThemeModificatorModel;
import de.garverex.riwajump.model.style.theme.DynamicThemeSourceModel;
import de.garverex.riwajump.model.style.theme.StaticRangeThemeSourceModel;
import de.garverex.riwajump.model.Range;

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

    /**
     * Datastore key shared by the layer, the provider and SnapStrategyTest.
     */
    public static final String KEY = "1038_1018";
    public static final String TABLE = "flurstueck";
    static final GeometryFactory GF = new GeometryFactory();
    final Context ctx = RuntimeEnvironment.getApplication();

    /** Two squares: 100..200 x 100..200 (nr 1) and 250..300 x 100..150 (nr 2). */
    @Before
    public void storeFeatures() {
        // OFFLINE mode, so the layer reads the parcels from the local store written below.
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

    /**
     * Builds a square from its lower-left corner and its right edge: the side is x1 - x0, so
     * row(2, 250, 100, 300) gives 250..300 × 100..150. Parcel 1 gets art "A" and every other
     * number gets "B".
     */
    public static Map<String, Object> row(int nr, double x0, double y0, double x1) {
        Map<String, Object> row = new HashMap<>();
        row.put("nr", nr);
        row.put("art", nr == 1 ? "A" : "B");
        row.put("geom", GF.toGeometry(new Envelope(x0, x1, y0, y0 + (x1 - x0))));
        return row;
    }

    /**
     * A fill in the given colour with a blue 4 px edge. Pixel checks on edges rely on that blue.
     */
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

    /** The parcels drawn in the style over the whole test envelope. */
    static Bitmap drawParcels(StyleModel style) throws Exception {
        // Every call stores a new task and starts a new host, so each test renders only its own
        // style.
        MapHost.storeTask(parcels(style));
        return MapHost.start().render(new Envelope(0, 400, 0, 300));
    }

    static LayerModel parcels(StyleModel style) {
        // The layer's metadata points at this datastore and table. Without it the layer has no
        // feature source.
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
        // Pixel y is 300 minus model y, so model (150, 150) is the centre of parcel 1 and shows
        // its red fill.
        assertEquals(0xFFFF0000, map.getPixel(150, 300 - 150));
        // x 100 is the left edge of parcel 1. The 4 px line covers that column in blue.
        assertEquals(0xFF0000FF, map.getPixel(100, 300 - 150));
        assertEquals(ctx.getColor(R.color.map_background), map.getPixel(50, 50));
        // Model x 225 lies in the gap between parcel 1 (ending at 200) and parcel 2 (starting at
        // 250).
        assertEquals(ctx.getColor(R.color.map_background), map.getPixel(225, 300 - 150));
    }

    @Test
    public void discreteThemePaintsEachClassInItsColour() throws Exception {
        Map<Object, BasicStyleModel> classes = new LinkedHashMap<>();
        classes.put("A", fill(0, 255, 0));
        classes.put("B", fill(255, 255, 0));
        // The expression str("art") picks the class for each feature. A value matching neither key
        // would get the grey default.
        ColorThemingStyleModel theme = new ColorThemingStyleModel("str(\"art\")", classes, fill(128, 128, 128));
        theme.setEnabled(true);
        Bitmap map = drawParcels(theme);

        assertEquals(0xFF00FF00, map.getPixel(150, 300 - 150));
        // Model (275, 125) is the centre of parcel 2, whose art is "B".
        assertEquals(0xFFFFFF00, map.getPixel(275, 300 - 125));
    }

    @Test
    public void hitTestAnswersFromWhatWasDrawn() throws Exception {
        MapHost.storeTask(parcels());
        MapHost host = MapHost.start();
        host.render(new Envelope(0, 400, 0, 300));

        // Model (275, 125) lies inside parcel 2 only, and (50, 50) lies inside no parcel.
        List<Feature> hit = host.mapView.getRenderingManager().findFeatures(GF.createPoint(new Coordinate(275, 125)));
        List<Feature> miss = host.mapView.getRenderingManager().findFeatures(GF.createPoint(new Coordinate(50, 50)));

        assertEquals(1, hit.size());
        assertEquals(2, ((Number) hit.get(0).getAttribute("nr")).intValue());
        assertTrue(miss.isEmpty());
    }

    @Test
    public void dashedEdgesScriptFillAndLabels() throws Exception {
        BasicStyleModel style = fill(0, 0, 0);
        // The fill colour is a script evaluated per feature, giving "A" green and everything else
        // yellow.
        style.setFillColor(new ColorModel("str(\"art\").equals(\"A\") ? \"#00ff00\" : \"#ffff00\""));
        style.getLineBase().setRenderingLinePattern(true);
        // Pattern "4,2" reads as 4 px drawn, 2 px skipped.
        style.getLineBase().setLinePattern("\"4,2\"");
        TextStyleModel text = new TextStyleModel();
        text.setStrText("str(\"art\")");
        // Label height 40, large enough to leave black pixels inside the 100 px parcel.
        text.setStrHeight("40");
        text.setBolShowArea(true);
        style.setTextStyle(text);
        style.setRenderingText(true);
        Bitmap map = drawParcels(style);

        assertEquals(0xFF00FF00, map.getPixel(110, 300 - 110));
        assertEquals(0xFFFFFF00, map.getPixel(255, 300 - 105));
        int dash = 0, gap = 0, label = 0;
        // Walks 90 pixels down the left edge of parcel 1 at x 100. A dashed line must leave both
        // blue and non-blue pixels there.
        for (int y = 300 - 195; y < 300 - 105; y++) {
            if (map.getPixel(100, y) == 0xFF0000FF) dash++; else gap++;
        }
        // Counts black pixels in the interior of parcel 1. The fill there is green, so black can
        // only come from the label text.
        for (int x = 105; x < 195; x++) {
            for (int y = 105; y < 195; y++) {
                if (map.getPixel(x, y) == 0xFF000000) label++;
            }
        }
        assertTrue(dash + " dash and " + gap + " gap pixels", dash > 20 && gap > 10);
        assertTrue("no label pixels", label > 0);
    }

    @Test
    public void scriptFillWithValPicksColourPerFeature() throws Exception {
        BasicStyleModel style = fill(0, 0, 0);
        // Same colour script as the dashed test, but reading the attribute with val() instead of
        // str().
        style.setFillColor(new ColorModel("val(\"art\").equals(\"A\") ? \"#00ff00\" : \"#ffff00\""));
        Bitmap map = drawParcels(style);

        assertEquals(0xFF00FF00, map.getPixel(150, 300 - 150));
        assertEquals(0xFFFFFF00, map.getPixel(275, 300 - 125));
    }

    @Test
    public void rangeThemeIncludesTheLowerBound() throws Exception {
        Map<Object, BasicStyleModel> classes = new LinkedHashMap<>();
        // Parcel 1 (nr 1) falls in the half-open class [0, 2). Parcel 2 (nr 2) sits exactly on the
        // included lower bound of [2, 10], so it must come out yellow, not the grey default.
        classes.put(new Range(0.0, true, 2.0, false), fill(0, 255, 0));
        classes.put(new Range(2.0, true, 10.0, true), fill(255, 255, 0));
        Map<Object, Object> labels = new LinkedHashMap<>();
        // One label per range, taken from the range's own toString().
        classes.keySet().forEach(k -> labels.put(k, k.toString()));
        // The empty class map is replaced by the static range source below, which holds the
        // classes.
        ColorThemingStyleModel theme = new ColorThemingStyleModel("num(\"nr\")", new LinkedHashMap<>(), fill(128, 128, 128));
        theme.setThemeSource(new StaticRangeThemeSourceModel(classes, labels, fill(128, 128, 128)));
        theme.setEnabled(true);
        Bitmap map = drawParcels(theme);

        assertEquals(0xFF00FF00, map.getPixel(150, 300 - 150));
        assertEquals(0xFFFFFF00, map.getPixel(275, 300 - 125));
    }

    @Test
    public void dynamicThemeMakesOneClassPerFeatureFromItsModificators() throws Exception {
        // Builds one class per distinct nr value from the grey template. The area.color
        // modificator then sets each class's fill from the script, so nr 1 (art "A") becomes green
        // and nr 2 becomes yellow.
        DynamicThemeSourceModel source = new DynamicThemeSourceModel();
        source.setDatatypeName(TABLE);
        source.setThemeAttribute("nr");
        source.setTemplateStyle(fill(128, 128, 128));
        source.setDefaultStyle(fill(128, 128, 128));
        source.setModificators(java.util.Arrays.asList(new DynamicThemeModificatorModel("area.color",
                "str(\"art\").equals(\"A\") ? \"#00ff00\" : \"#ffff00\"")));
        ColorThemingStyleModel theme = new ColorThemingStyleModel();
        theme.setAttributeName("str(\"nr\")");
        theme.setThemeSource(source);
        theme.setEnabled(true);
        Bitmap map = drawParcels(theme);

        assertEquals(0xFF00FF00, map.getPixel(150, 300 - 150));
        assertEquals(0xFFFFFF00, map.getPixel(275, 300 - 125));
    }

    @Test
    public void hitTestListsTheTopmostLayerFirst() throws Exception {
        LayerModel below = parcels(fill(255, 0, 0));
        below.setIntRenderPrio(1);
        // A second layer under another key reading the same table through the same metadata, so
        // both draw parcel 1 at the same spot.
        LayerModel above = MapHost.layer(new LayerModel("Oben"), "1038_1019", fill(0, 255, 0));
        above.setFmd(below.getFmd());
        // The higher priority draws this layer last, so its green covers the red one at model
        // (150, 150).
        above.setIntRenderPrio(2);
        MapHost.storeTask(above, below);
        MapHost host = MapHost.start();
        Bitmap map = host.render(new Envelope(0, 400, 0, 300));

        // The result is keyed by layer model. The order of its keys must list the topmost layer
        // first.
        Map<Object, List<Feature>> hits = host.mapView.getRenderingManager().findFeaturesByGeometry(GF.createPoint(new Coordinate(150, 150)));

        assertEquals(0xFF00FF00, map.getPixel(150, 300 - 150));
        List<String> keys = new java.util.ArrayList<>();
        hits.keySet().forEach(m -> keys.add(((LayerModel) m).getKey()));
        assertEquals(java.util.Arrays.asList("1038_1019", KEY), keys);
    }
}
