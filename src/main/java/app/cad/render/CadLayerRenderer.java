/*
 * Draws a CAD layer's features on an Android canvas for the current viewport. draw queries the
 * feature index for the viewport envelope, optionally sorts the result by the orderby attribute,
 * and skips empty and isdim features. It buckets each remaining feature as area, line, symbol or
 * text, then renders the buckets in that order through one shared StyleRenderer; each render
 * helper rewrites the flags of the shared BasicStyleModel before it draws. When the style
 * collection has no BasicStyleModel, a default is built whose expressions read drawing values from
 * feature attributes. getRenderParams narrows the feature request to the visible CAD layer names
 * and resets the index whenever the CAD style object changes.
 */
package app.cad.render;

import app.feature.FeatureAttributes;

import logging.Logger;

import app.task2.CancelToken;

import app.render.AreaLayerRenderer;
import app.render.CompositeLayer;
import app.render.LayerRenderer;
import app.render.MapViewport;
import app.render.PathConverter;
import app.render.StyleRenderer;

import app.feature2.FeatureRequest;

import app.selection.RenderContext;

import app.layer.LayerException;

import org.tinylog.Level;

import android.content.Context;
import android.graphics.Canvas;

import de.garverex.android.feature.Feature;
import de.garverex.riwajump.model.layerable.CadLayerModel;
import de.garverex.riwajump.model.style.AbstractCadStyleModel;
import de.garverex.riwajump.model.style.BasicStyleModel;
import de.garverex.riwajump.model.style.CadStyleModel;
import de.garverex.riwajump.model.style.SimpleStyleCollectionModel;
import de.garverex.riwajump.model.style.SymbolStyleModel;
import de.garverex.riwajump.model.style.TextStyleModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.Point;

public class CadLayerRenderer
        extends LayerRenderer {
    /**
     * Alias map passed to the fill and line passes; it is filled only in the static block at the
     * end of the class.
     */
    private static final Map<String, String> attributeAliases = new HashMap(4);
    /**
     * Orders features by their orderby attribute, ascending. A missing or non-Number value leaves
     * Integer.MIN_VALUE as a marker, so that feature sorts before every feature that has a value,
     * and two such features compare equal.
     */
    private static final Comparator<Feature> orderByComparator = new Comparator<Feature>() {
        @Override
        public int compare(Feature first, Feature second) {
            int firstOrder = Integer.MIN_VALUE;
            int secondOrder = Integer.MIN_VALUE;
            try {
                firstOrder = ((Number) FeatureAttributes.getAttributeCaseInsensitive(first, "orderby")).intValue();
            } catch (Exception e) {
            }
            try {
                secondOrder = ((Number) FeatureAttributes.getAttributeCaseInsensitive(second, "orderby")).intValue();
            } catch (Exception e) {
            }
            if ((firstOrder == Integer.MIN_VALUE) && (secondOrder == Integer.MIN_VALUE)) {
                return 0;
            }
            if (firstOrder == Integer.MIN_VALUE) {
                return -1;
            }
            if (secondOrder == Integer.MIN_VALUE) {
                return 1;
            }
            // Example: orderby 3 against 7 gives -4, so the feature with 3 is drawn first.
            return firstOrder - secondOrder;
        }
    };
    /**
     * The CAD style seen by the last getRenderParams call, compared by identity to detect a style
     * change.
     */
    private CadStyleModel lastCadStyle = null;
    /**
     * True when the source spells the layer-name column in upper case; it picks the column name
     * used in the layer filter expression.
     */
    private boolean upperCaseLayerName = false;

    public CadLayerRenderer(CadLayerModel model, Context context, String id) {
        super(model, context, id);
        // Scans the source's attribute names in order and stops at the first exact match of
        // lowercase or uppercase layername. For example, [ID, LAYERNAME] sets the flag true, while
        // a mixed-case LayerName, or a null or empty array, leaves it false.
        String[] attributes = model.getFmd().getArrAttributes();
        String upperName = "layername".toUpperCase();
        if ((attributes != null) && (attributes.length > 0)) {
            for (String attribute : attributes){
                if ("layername".equals(attribute)) {
                    this.upperCaseLayerName = false;
                    break;
                }
                if (upperName.equals(attribute)) {
                    this.upperCaseLayerName = true;
                    break;
                }
            }
        }
    }

    /**
     * Symbol pass: switches the shared style to symbols only, with text, lines and fill off, and
     * draws the current features through a new AreaLayerRenderer.
     */
    private void renderSymbols(MapViewport viewport, Canvas canvas, CancelToken cancelToken, StyleRenderer styleRenderer, RenderContext renderContext) {
        BasicStyleModel style = styleRenderer.getStyleModel();
        style.setEnabled(true);
        style.setRenderingText(false);
        style.setRenderingSymbol(true);
        style.getLineBase().setEnabled(false);
        style.setRenderingFill(false);
        new AreaLayerRenderer(this.context, this.mapId, this.moduleKey, style, styleRenderer.getFeatures(), this.bshInterpreter).draw(viewport, canvas, cancelToken, renderContext);
    }

    /**
     * Wraps an attribute name in the str("...") expression form the style models read, so textfont
     * becomes str("textfont").
     */
    private String wrapStringExpr(String name) {
        return "str(\"" + name + "\")";
    }

    private CadStyleModel getCadStyle(MapViewport viewport) {
        return (CadStyleModel) getStyleCollection(viewport).getStyle(CadStyleModel.class);
    }

    /**
     * Builds the fallback style used when the collection has none. Each drawing value is an
     * expression over a feature attribute (fill, fillwidth, linepattern, linewidth, text,
     * textsize, textori, symbol, symori, symsize), and the length and orientation units come from
     * the CAD style.
     */
    private BasicStyleModel createDefaultStyle(CadStyleModel cadStyle) {
        BasicStyleModel basicStyle = new BasicStyleModel();
        basicStyle.setEnabled(true);
        basicStyle.setBolFillSymColorOverwrite(true);
        basicStyle.setStrFillSymName("str(\"fill\")");
        basicStyle.setFillSymWidth("num(\"fillwidth\")");

        basicStyle.setLengthUnit(cadStyle.getIntUnitLength());
        basicStyle.setOriUnit(cadStyle.getIntUnitOri());

        basicStyle.getLineBase().setLinePattern("str(\"linepattern\")");
        basicStyle.getLineBase().setLineWidth("num(\"linewidth\")");
        basicStyle.getLineBase().setRenderingLinePattern(true);
        // Full opacity, with the alpha flag applied to areas only.
        basicStyle.setIntAlpha(255);
        basicStyle.setBolUseAlphaArea(true);
        basicStyle.setBolUseAlphaLine(false);
        basicStyle.setBolUseAlphaText(false);
        basicStyle.setBolUseAlphaSymbol(false);
        basicStyle.setEnabled(true);
        TextStyleModel textStyle = new TextStyleModel();
        textStyle.setStrText("str(\"text\")");
        textStyle.setIntUnitOrient(cadStyle.getIntUnitOri());
        textStyle.setIntUnitLengthText(cadStyle.getIntUnitLength());
        textStyle.setIntUnitLength(cadStyle.getIntUnitLength());
        textStyle.setStrHeight("num(\"textsize\")");
        textStyle.setStrOrient("num(\"textori\")");

        // The same alignment code 7 is used for points, lines and areas.
        textStyle.setAlignPoint(String.valueOf(7));
        textStyle.setAlignLine(String.valueOf(7));
        textStyle.setAlignArea(String.valueOf(7));
        textStyle.setStrTransTop(null);
        textStyle.setStrTransLeft(null);
        textStyle.setBolOpaque(false);
        textStyle.setEnabled(true);

        textStyle.setBolShowPoint(true);
        basicStyle.setTextStyle(textStyle);

        SymbolStyleModel symbolStyle = new SymbolStyleModel();

        // Symbol file expression: a symbol value already ending in .svg or .png, in any case, is
        // used as it is; otherwise .svg is appended. So arrow becomes arrow.svg, and Tree.PNG
        // stays Tree.PNG.
        symbolStyle.setStrPtSymbol("((str(\"symbol\").toLowerCase().endsWith(\".svg\") || str(\"symbol\").toLowerCase().endsWith(\".png\"))?str(\"symbol\"):str(\"symbol\") + \".svg\")");
        symbolStyle.setIntUnitAngle(cadStyle.getIntUnitOri());
        symbolStyle.setIntUnitSizeSymbol(cadStyle.getIntUnitLength());
        symbolStyle.setIntUnitSize(cadStyle.getIntUnitLength());
        symbolStyle.setBolOverwriteAreaColor(false);
        symbolStyle.setBolOverwriteLineColor(false);
        symbolStyle.setStrPtOri("num(\"symori\")");
        symbolStyle.setStrPtHeight("num(\"symsize\")");
        // Width and height read the same symsize attribute, and the ratio flag stays on.
        symbolStyle.setStrPtWidth("num(\"symsize\")");
        symbolStyle.setBolPtRatio(true);
        symbolStyle.setEnabled(true);

        basicStyle.setSymStyle(symbolStyle);

        return basicStyle;
    }

    @Override
    protected void renderText(MapViewport viewport, Canvas canvas, CancelToken cancelToken, StyleRenderer styleRenderer, RenderContext renderContext) {
        // Text pass: only text rendering is on, and a CompositeLayer draws the features with the
        // font taken from the textfont attribute expression.
        BasicStyleModel style = styleRenderer.getStyleModel();
        style.setEnabled(true);
        style.setRenderingText(true);
        style.setRenderingSymbol(false);
        style.getLineBase().setEnabled(false);
        style.setRenderingFill(false);
        new CompositeLayer(this.context, style, wrapStringExpr("textfont"), styleRenderer.getFeatures(), this.bshInterpreter).draw(viewport, canvas, cancelToken, renderContext);
    }

    protected void renderFills2(MapViewport viewport, Canvas canvas, CancelToken cancelToken, StyleRenderer styleRenderer, Map<String, String> aliases, RenderContext renderContext) {
        // Area pass: lines and fill are both on, so polygons get an outline and a fill; the base
        // class then draws them with the alias map.
        BasicStyleModel style = styleRenderer.getStyleModel();
        style.setEnabled(true);
        style.setRenderingText(false);
        style.setRenderingSymbol(false);
        style.getLineBase().setEnabled(true);
        style.setRenderingFill(true);
        super.renderFills(viewport, canvas, cancelToken, styleRenderer, aliases, renderContext);
    }

    protected void renderLines(MapViewport viewport, Canvas canvas, CancelToken cancelToken, StyleRenderer styleRenderer, Map<String, String> aliases, RenderContext renderContext) {
        // Line pass: delegates to the same base fill routine as the area pass, but with fill off,
        // so only the line part of the style is drawn.
        BasicStyleModel style = styleRenderer.getStyleModel();
        style.setEnabled(true);
        style.setRenderingText(false);
        style.setRenderingSymbol(false);
        style.getLineBase().setEnabled(true);
        style.setRenderingFill(false);
        super.renderFills(viewport, canvas, cancelToken, styleRenderer, aliases, renderContext);
    }

    @Override
    public void draw(MapViewport viewport, Canvas canvas, CancelToken cancelToken, RenderContext renderContext) {
        // A missing or disabled CAD style makes the layer draw nothing.
        CadStyleModel cadStyle = getCadStyle(viewport);
        if ((cadStyle == null) || (!cadStyle.isEnabled())) {
            return;
        }
        SimpleStyleCollectionModel styleCollection = getStyleCollection(viewport);
        BasicStyleModel basicStyle = (BasicStyleModel) styleCollection.getStyle(BasicStyleModel.class);
        // The generated default is added to the collection, so later draws find it there instead
        // of building a new one.
        if (basicStyle == null) {
            basicStyle = createDefaultStyle(cadStyle);
            styleCollection.addStyle(basicStyle);
        }
        try {
            // Cancellation is checked before the query and again for each feature; a cancelled
            // draw returns before any render pass runs.
            if ((cancelToken != null) && (cancelToken.isCancelled())) {
                return;
            }
            // prepareFeatures sorts this list in place, so each bucket below keeps the orderby
            // order when sorting is enabled.
            List features = this.featureIndex.query(viewport.getEnvelope());
            prepareFeatures(features, viewport);
            // The initial capacities are only size guesses; the lists grow as needed.
            ArrayList areas = new ArrayList(features.size() / 4);
            ArrayList lines = new ArrayList(features.size() / 2);
            ArrayList texts = new ArrayList(features.size() / 2);
            ArrayList symbols = new ArrayList(features.size() / 2);
            Logger.log(Level.INFO, this.layerModel.getName() + " (" + this.layerModel.getKey() + ") rendering " + features.size() + " features.");
            PathConverter pathConverter = new PathConverter(viewport);
            for (Feature feature : (List<Feature>) features) {
                if ((cancelToken != null) && (cancelToken.isCancelled())) {
                    return;
                }
                Geometry geometry = feature.getGeometry();
                if ((geometry == null) || (geometry.isEmpty()) || (FeatureAttributes.getBooleanAttribute(feature, "isdim"))) {
                    continue;
                }
                // A point goes to the text bucket when it has a non-empty text attribute, and
                // otherwise to the symbol bucket when it has a non-empty symbol attribute; a point
                // with neither is dropped. Other geometries split into areas or lines by the path
                // converter's areal test.
                if ((geometry instanceof Point) || (geometry instanceof MultiPoint)) {
                    String symbol = null;
                    Object text = FeatureAttributes.getAttributeCaseInsensitive(feature, "text");
                    if ((text != null) && (text.toString().length() > 0)) {
                        texts.add(feature);
                    } else {
                        symbol = FeatureAttributes.getStringValue(feature, "symbol");
                        if ((symbol != null) && (symbol.length() > 0)) {
                            symbols.add(feature);
                        }
                    }
                } else if (pathConverter.isArealGeometry(geometry)) {
                    areas.add(feature);
                } else {
                    lines.add(feature);
                }
            }
            // Set here because each render helper rewrites these flags on the shared style before
            // its own pass.
            basicStyle.getLineBase().setEnabled(true);
            basicStyle.setRenderingFill(true);

            // One StyleRenderer is reused, and swapping its feature list before each pass sets
            // what that pass draws. The order areas, lines, symbols, text paints text last.
            StyleRenderer styleRenderer = new StyleRenderer(basicStyle);

            styleRenderer.setFeatures(areas);
            Map<String, String> map = attributeAliases;

            renderFills2(viewport, canvas, cancelToken, styleRenderer, map, renderContext);

            styleRenderer.setFeatures(lines);
            renderLines(viewport, canvas, cancelToken, styleRenderer, map, renderContext);

            styleRenderer.setFeatures(symbols);
            renderSymbols(viewport, canvas, cancelToken, styleRenderer, renderContext);

            styleRenderer.setFeatures(texts);
            renderText(viewport, canvas, cancelToken, styleRenderer, renderContext);
        } catch (Exception e) {
            // Failures in querying or rendering are logged with the cause's message, if there is
            // one, and are not rethrown.
            String cause = "";
            if (e.getCause() != null) {
                cause = " cause: " + e.getCause().getMessage();
            }
            Logger.error("CadLayerRenderer  layer " + this.layerModel.getKey() + " " + e.getMessage() + cause);
        }
    }

    @Override
    public void prepare(MapViewport viewport, CancelToken cancelToken)
            throws LayerException {
        // Adds nothing to the base class preparation.
        super.prepare(viewport, cancelToken);
    }

    @Override
    protected void prepareFeatures(List<Feature> features, MapViewport viewport) {
        AbstractCadStyleModel cadStyle = getCadStyle(viewport);
        // Sorting happens only when the CAD style is enabled and asks for orderby, and the list is
        // non-empty.
        if ((cadStyle == null) || (!cadStyle.isEnabled()) || (!(cadStyle.isUseOrderBy())) || (features == null) || (features.size() <= 0)) {
            return;
        }
        Collections.sort(features, orderByComparator);
    }

    @Override
    protected FeatureRequest getRenderParams(MapViewport viewport) {
        FeatureRequest request = super.getRenderParams(viewport);

        CadStyleModel cadStyle = getCadStyle(viewport);

        // A null previous style or a different style object resets the feature index. With no CAD
        // style at all, lastCadStyle stays null, so every call resets.
        if ((this.lastCadStyle == null) || (this.lastCadStyle != cadStyle)) {
            resetIndex();
        }
        this.lastCadStyle = cadStyle;
        // No layer filter is added when the style is missing, disabled or set to load all layers,
        // or when the visibility map is empty.
        if ((cadStyle == null) || (!cadStyle.isEnabled()) || (cadStyle.isLoadAllLayers())) {
            return request;
        }
        Map<String, Integer> layerVisibility = cadStyle.getMapLayerVisi();
        if ((layerVisibility == null) || (layerVisibility.isEmpty())) {
            return request;
        }
        StringBuilder builder = new StringBuilder();
        // Builds an OR list over the visibility map's keys; only the keys are used, and blank
        // names are skipped.
        for (String layerName : layerVisibility.keySet()) {
            if ((layerName == null) || (layerName.trim().length() == 0)) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(" OR ");
            }
            String column = "layername";
            if (this.upperCaseLayerName) {
                column = "layername".toUpperCase();
            }
            // Single quotes are doubled inside the literal. Two keys A and Wall's give layername =
            // 'A' OR layername = 'Wall''s'.
            builder.append(column).append(" = '").append(layerName.replace("'", "''")).append("'");
        }
        if (builder.length() <= 0) {
            return request;
        }
        String filter = request.getFilter();
        // An existing filter is kept and ANDed with the layer list, each side in parentheses so
        // the ORs stay grouped, e.g. (type = 1) AND (layername = 'A' OR layername = 'B').
        if ((filter == null) || (filter.trim().length() == 0)) {
            filter = builder.toString();
        } else {
            filter = "(" + filter + ") AND (" + builder.toString() + ")";
        }
        request.setFilter(filter);
        return request;
    }

    static {
        // The attr_ keys map to plain attribute names, and the bsh_ keys map to numeric attribute
        // expressions.
        attributeAliases.put("attr_alpha", "alpha");
        attributeAliases.put("attr_renderfill", "renderfill");
        attributeAliases.put("bsh_fillcolor", "num(\"fillcolor\")");
        attributeAliases.put("bsh_linecolor", "num(\"linecolor\")");
    }
}
