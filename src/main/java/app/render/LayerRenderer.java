/*
 * Draws one vector layer onto an Android Canvas. prepare fetches the features covering the
 * viewport, or an enlarged envelope, from a data connection into a JTS STRtree; draw queries that
 * tree with the viewport envelope and paints the hits. draw uses either the layer's enabled
 * default BasicStyleModel or a color-theming style that splits the features into several
 * StyleRenderer groups, and paints fills and lines first, then symbols, then text. Lines are drawn
 * in three passes: background, base line and foreground. Static maps keyed by layer key let
 * renderers of the map named in cacheOwnerKey reuse a fetched tree and its envelope. The
 * constructor, setSelected and a failed prepare clear or drop those entries, and draw paints
 * nothing until prepare has built featureIndex.
 */
package app.render;

import app.renbenor.PaintStyler;

import app.feature.FeatureAttributes;
import app.feature.FeatureIterator;

import app.feature2.ConnectionResult;
import app.feature2.FeatureRequest;

import app.svg.SvgCache;
import app.map.SvgLoader;

import app.util.ConnectionManager;
import app.util.TaskModelHelper;

import app.geometry.GeometrySplitter;
import app.geometry.GeometryUtil2;

import app.map.AppConstants;

import logging.Logger;
import org.tinylog.Level;
import app.layer.LayerException;
import app.task2.CancelToken;
import app.selection.RenderContext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.Shader;

import de.garverex.android.feature.Feature;
import de.garverex.android.feature.bsh.FeatBshCache;
import de.garverex.riwajump.model.layerable.AbstractLayerableModel;
import de.garverex.riwajump.model.layerable.LayerModel;
import de.garverex.riwajump.model.style.BasicStyleModel;
import de.garverex.riwajump.model.style.ColorModel;
import de.garverex.riwajump.model.style.ColorThemingStyleModel;
import de.garverex.riwajump.model.style.LineStyleModel;
import de.garverex.riwajump.model.style.SimpleStyleCollectionModel;
import de.garverex.riwajump.model.style.theme.DynamicThemeSourceModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.index.strtree.STRtree;

/**
 * context, layerModel and the ready flag used below are inherited fields.
 */
public class LayerRenderer extends BaseLayer {

    /**
     * Null stands for every pass. renderFills passes it, and renderFillPass compares stylePass to
     * it with == so that one call draws the fills plus all three line passes; a real StylePass
     * draws only that pass.
     */
    protected static final StylePass allPasses = null;
    /**
     * Id of the map which owns the static caches
     */
    private static String cacheOwnerKey;
    /**
     * <layer key, envelope>
     */
    private static Map<String, Envelope> envelopeCache = new HashMap<>(16);
    /**
     * <layer key, index>
     */
    private static Map<String, STRtree> treeCache = new HashMap<>(16);
    /**
     * Evaluates the per-feature expressions (colors, widths, dash patterns, fill symbols) and is
     * also handed to the symbol, text and theme renderers.
     */
    protected FeatBshCache bshInterpreter = FeatBshCache.getInstance();
    /**
     * Set from the feature request at the start of each prepare, so it is null before then. It is
     * the symbol repository when a style names none, it is passed to the SVG loaders, and it is
     * compared with TaskModelHelper.defaultSrid to decide whether the static caches apply.
     */
    protected Integer moduleKey;
    /**
     * Unique map key
     */
    protected String mapId;
    /**
     * Envelope last loaded into featureIndex. While it contains the viewport envelope, prepare
     * returns without fetching. With minimum cache size on, it is the enlarged envelope.
     */
    private Envelope cachedEnvelope = null;
    /**
     * A index for all cached data which are independent from the current display area.
     */
    protected STRtree featureIndex = null;
    /**
     * Query built by dataProvider.buildQuery on the first fetch and reused for every later read.
     */
    private String dataName;
    /**
     * Retrieves the data for this layer.
     */
    private ConnectionResult dataProvider;
    /**
     * true if a map provides no line pattern with the desired name
     */
    private boolean hasUnknownLinePattern;

    /**
     * Constructs a new LayerRenderer
     *
     * @param mapId The map Id.
     */
    public LayerRenderer(AbstractLayerableModel layerModel, Context context, String mapId) {
        super(layerModel, context);
        this.mapId = mapId;
        // Only a real map id claims the static caches. A later renderer built with another id
        // takes ownership, and prepare reads or writes the caches only when its own mapId equals
        // the owner.
        if (mapId == null || "map.0".equals(mapId)) {
            // no real map: disable and clear the static caches
            LayerRenderer.cacheOwnerKey = null;
            clearStaticCaches();
        } else {
            LayerRenderer.cacheOwnerKey = mapId;
        }

    }

    /**
     * Renders fills and lines, symbols and text of one style.
     *
     * @param vpm the viewport to draw
     */
    private void renderAll(
            final MapViewport vpm, final Canvas canvas,
            CancelToken ct, StyleRenderer style, RenderContext rpc
    ) {

        // Within one style the order is fills and lines, then symbols, then labels, so text lands
        // above geometry. A null bsh map means only the style model's own expressions are used.
        renderFills(vpm, canvas, ct, style, null, rpc);

        renderSymbols(vpm, canvas, ct, style, rpc);

        renderText(vpm, canvas, ct, style, rpc);

    }

    private void renderSymbols(
            final MapViewport vpm, final Canvas canvas,
            CancelToken ct, StyleRenderer subStyle, RenderContext rpc
    ) {
        final BasicStyleModel style = subStyle.getStyleModel();
        // Each call builds a new AreaLayerRenderer over this style's feature list, so nothing is
        // kept between draws.
        if (style.isEnabled()) {
            if (style.isRenderingSymbol()) {
                AreaLayerRenderer areaLayerRenderer =
                        new AreaLayerRenderer(
                                context, mapId, moduleKey, style, subStyle.getFeatures(), bshInterpreter
                        );
                areaLayerRenderer.setName(subStyle.getName());
                areaLayerRenderer.draw(vpm, canvas, ct, rpc);
            }
        }
    }

    /**
     * Empties both static maps but leaves cacheOwnerKey and every instance's own featureIndex
     * alone, so renderers that already hold a tree keep drawing it.
     */
    private void clearStaticCaches() {
        if (LayerRenderer.envelopeCache != null)
            LayerRenderer.envelopeCache.clear();
        if (LayerRenderer.treeCache != null)
            LayerRenderer.treeCache.clear();
    }
    private void applyLinePattern(
            Feature f, Paint linePaint, float scaledWidth,
            String expr, boolean needsParse, StyleRenderer subStyle, boolean unknownPattern
    ) {
        // The StyleRenderer's preparsed pattern is used unless it is absent or the caller asks for
        // a fresh parse. In those cases the expression is evaluated for this feature and then
        // parsed.
        float[] pattern = subStyle.getLinePattern();
        if (pattern == null || needsParse) {
            pattern = resolveDashArray(subStyle, bshInterpreter, f, expr);
        }
        // Dash and gap lengths are multiples of the stroke width, with phase 0. For example,
        // pattern {4, 2} at width 3 becomes {12, 6} pixels.
        if (pattern != null) {
            float[] scaled = new float[pattern.length];
            for (int i = 0; i < pattern.length; i++) {
                scaled[i] = pattern[i] * scaledWidth;
            }
            linePaint.setPathEffect(new DashPathEffect(scaled, 0f));
        } else {
            // The warning is suppressed only when the caller passes true. Callers pass the flag
            // only when no bsh map is used, so with a map the warning repeats for each feature.
            // Either way the line is drawn solid.
            if (!unknownPattern) {
                Logger.log(Level.WARN,
                        "Could not interpret line pattern " + expr + " for " + layerModel.getName() + " (" + layerModel.getKey() + ")");
                hasUnknownLinePattern = true;
            }
            linePaint.setPathEffect(null);
        }
    }

    private float[] resolveDashArray(StyleRenderer subStyle, FeatBshCache bshInterpreter, Feature f, String expr) {
        // The expression is evaluated against the feature before parsing, so the pattern can
        // differ from feature to feature.
        String resolved = evaluateString(bshInterpreter, f, expr);
        return subStyle.parseDashArray(resolved);
    }

    private float scaleToScreen(float resolutionWidth, boolean isScaleDependent, MapViewport viewport) {
        // Every line width and fill symbol width in this class goes through this one conversion to
        // canvas pixels, with 96 as the fixed last argument.
        return ScaleUtils.scaleLineWidth(resolutionWidth, isScaleDependent, viewport, 96);
    }

    private void drawLineStyle(LineStyleModel lineStyle,
                               StyleRenderer subStyle, MapViewport viewport,
                               Feature f, PathConverter converter, Canvas canvas,
                               int alpha, Geometry geom, boolean unknownPattern) {
        if (lineStyle != null && lineStyle.isEnabled()) {
            // Works on a copy of the style's line paint. The width, dash and color set for a
            // background or foreground line therefore do not leak into the shared paint that the
            // base line pass uses.
            Paint paint = new Paint(subStyle.getLinePaint());

            // The width comes from this line style model, not from the StyleRenderer's line width
            // that the base pass uses.
            float resolutionWidth = lineStyle.getLineWidthFloat();
            float width = scaleToScreen(resolutionWidth, subStyle.isScaledByLength(), viewport);

            paint.setStrokeWidth(width);

            if (lineStyle.isRenderingLinePattern()) {
                // needsParse is true, so the dash expression is evaluated for every feature
                // instead of taking the StyleRenderer's cached pattern.
                applyLinePattern(f, paint, width, lineStyle.getLinePattern(), true, subStyle, unknownPattern);
            } else {
                paint.setPathEffect(null);
            }

            ColorModel color = lineStyle.getLineColor();
            // A bsh color expression wins. If it cannot be applied to the paint, the color model's
            // fixed color is used instead.
            if (color.isBshColor()) {
                boolean applied = ExpressionPaints.evaluateFill(bshInterpreter, color.getBsh(), paint, f);
                if (!applied) {
                    PaintStyler.applyColor(paint, color);
                }
            } else {
                PaintStyler.applyColor(paint, color);
            }

            // Alpha is set after the color because Paint.setColor also replaces the alpha channel.
            paint.setAlpha(alpha);
            drawGeometryPath(converter, canvas, paint, geom);
        }
    }

    // returns true on cancellation
    private boolean drawLineParts(MapViewport vpm, final Canvas canvas, CancelToken cancelToken,
                                  StyleRenderer subStyle, Map<String, String> bshMap, StylePass stylePass, BasicStyleModel style,
                                  List<Feature> features, PathConverter converter,
                                  String bshColor, String alphaAttr) {
        // The cancel token is checked once per feature, not once per part. Returning true tells
        // renderFillPass to skip the remaining passes.
        for (Feature f : features) {
            if (cancelToken != null && cancelToken.isCancelled()) {
                return true;
            }
            if (hasNoGeometry(f)) {
                continue;
            }
            // Alpha order: 255 by default, then the style alpha when line alpha is on, then the
            // feature attribute named by attr_alpha when it is present and not null. That
            // attribute must hold a Number; for example, 128 gives half-transparent lines.
            int alpha = 255;

            if (style.isBolUseAlphaLine()) {
                alpha = style.getIntAlpha();
            }

            if (alphaAttr != null && FeatureAttributes.hasAttributeCaseInsensitive(f, alphaAttr)) {
                if (FeatureAttributes.getAttributeCaseInsensitive(f, alphaAttr) != null) {
                    alpha = ((Number) FeatureAttributes.getAttributeCaseInsensitive(f, alphaAttr)).intValue();
                }
            }

            // Multi-part geometries are split so each part is drawn or skipped on its own. Empty
            // or degenerate parts are dropped.
            Geometry[] geoms = GeometrySplitter.split(f.getGeometry());

            for (Geometry geom : geoms) {
                if (geom.isEmpty() || GeometryUtil2.isDegenerate(geom)) {
                    continue;
                }
                // Each call handles one pass, and the pass decides which LineStyleModel is used. A
                // missing or disabled line style draws nothing.
                switch (stylePass) {
                    case BACKGROUND:
                        // The unknown-pattern flag is passed through only when no bsh map is set.
                        drawLineStyle(style.getLineBackground(), subStyle, vpm, f, converter, canvas, alpha, geom, hasUnknownLinePattern && bshMap == null);
                        break;
                    case FOREGROUND:
                        drawLineStyle(style.getLineForeground(), subStyle, vpm, f, converter, canvas, alpha, geom, hasUnknownLinePattern && bshMap == null);
                        break;
                    case LINE:
                        LineStyleModel lineStyle = style.getLineBase();
                        if (lineStyle == null || !lineStyle.isEnabled()) {
                            break;
                        }
                        // The base width comes from the StyleRenderer. When it flags that width as
                        // invalid, the line style's width expression is evaluated for each feature
                        // instead.
                        float resolutionWidth = subStyle.getLineWidth();
                        if (subStyle.isLineWidthInvalid()) {
                            resolutionWidth = getFloatAttribute(f, lineStyle.getLineWidth());
                        }
                        // Unlike the background and foreground passes, this writes stroke width,
                        // dash, color and alpha into the StyleRenderer's own line paint, not into
                        // a copy.
                        Paint paint = subStyle.getLinePaint();

                        float width = scaleToScreen(resolutionWidth, subStyle.isScaledByLength(), vpm);
                        paint.setStrokeWidth(width);

                        if (lineStyle.isRenderingLinePattern()) {
                            // needsParse is false here, so the StyleRenderer's parsed pattern is
                            // reused when it has one.
                            applyLinePattern(f, paint, width, lineStyle.getLinePattern(), false, subStyle, hasUnknownLinePattern && bshMap == null);
                        } else {
                            paint.setPathEffect(null);
                        }
                        ColorModel color = lineStyle.getLineColor();
                        // A bsh line color from the map takes priority and falls back to opaque
                        // black. Otherwise a bsh color model is tried, with its fixed color as
                        // fallback. A plain color model leaves the paint's current color
                        // unchanged.
                        if (bshColor != null) {
                            boolean applied = ExpressionPaints.evaluateFill(bshInterpreter, bshColor, paint, f);
                            if (!applied) {
                                paint.setColor(0xff000000);
                            }
                        } else if (color.isBshColor()) {
                            boolean applied = ExpressionPaints.evaluateFill(bshInterpreter, color.getBsh(), paint, f);
                            if (!applied) {
                                PaintStyler.applyColor(paint, color);
                            }
                        }

                        paint.setAlpha(alpha);
                        drawGeometryPath(converter, canvas, paint, geom);
                        break;
                }
            }

        }
        // Reached only when every feature was processed without cancellation.
        return false;

    }

    private void drawGeometryPath(
            PathConverter converter, Canvas canvas, Paint paint,
            Geometry geom
    ) {
        // The PathConverter built for the viewport maps geometry to screen coordinates. A null or
        // empty path draws nothing.
        Path path = converter.toPath(geom);
        if (path != null && !path.isEmpty()) {
            canvas.drawPath(path, paint);
        }
    }

    private int getIntAttribute(Feature f, String expr) {
        // The cast truncates toward zero, so an expression yielding 7.9 gives 7. Callers use the
        // result for fill symbol widths.
        return (int) bshInterpreter.evaluateDouble(expr, f, 10);
    }

    private float getFloatAttribute(Feature f, String expr) {
        // Used for the base line width when the StyleRenderer's width is invalid. The double
        // result is narrowed to float.
        return (float) bshInterpreter.evaluateDouble(expr, f, 1);
    }

    private LayerModel getLayerModel() {
        // The cast throws ClassCastException if the model is another AbstractLayerableModel
        // subtype. prepare and getRenderParams both rely on it.
        return (LayerModel) layerModel;
    }

    // renders the fill symbol into a bitmap of the given width and tiles it
    private BitmapShader createPatternShader(
            String repository, String symbol, float width,
            Paint fillPaint, Paint linePaint
    ) {

        // The offline state is passed to the SVG cache along with the module key and map id.
        boolean offline = ConnectionManager.isOffline(context, mapId);
        // With no repository, the module key is used as the repository name, and a
        // leading "/" on the symbol is dropped before building "repo.symbol".
        repository = StringUtils.isEmpty(repository) ? String.valueOf(moduleKey) : repository;
        symbol = symbol.startsWith("/") ? symbol.substring(1) : symbol;

        // For example, an empty repository with moduleKey 5 and symbol "/hatch" looks up
        // "5.hatch".
        Picture picture = SvgCache.getInstance().getPicture(
                context, repository + "." + symbol,
                linePaint, fillPaint, offline, moduleKey, mapId
        );

        // No picture means no shader, and setShader(null) then leaves a plain color fill.
        if (picture == null) {
            return null;
        } else {
            // A width of 0 keeps the picture's own size. Otherwise the picture is scaled
            // uniformly: a 20 x 10 picture at width 40 gives scale 2 and a 40 x 20 bitmap. Both
            // sizes are truncated to whole pixels.
            if (width == 0) {
                width = picture.getWidth();
            }
            float scale = width / picture.getWidth();
            int wi = (int) width;
            int hi = (int) (scale * picture.getHeight());
            // Bitmap.createBitmap rejects a width or height below 1, which occurs when a scaled
            // size truncates to 0. That exception reaches the catch in draw.
            Bitmap bitmap = Bitmap.createBitmap(wi, hi, AppConstants.BITMAP_CONFIG);
            Canvas biggerCanvas = new Canvas(bitmap);
            biggerCanvas.drawPicture(picture, new Rect(0, 0, wi, hi));
            // REPEAT on both axes tiles the symbol across the whole filled path, positioned from
            // the canvas origin.
            return new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
    }

    /**
     * A null or blank expression returns null without calling the interpreter. Otherwise the
     * interpreter receives an empty string as its last argument.
     */
    private String evaluateString(FeatBshCache bshInterpreter, Feature f, String expr) {
        String result = null;
        if (expr != null && expr.trim().length() != 0) {
            result = bshInterpreter.evaluateString(expr, f, "");
        }
        return result;
    }

    private boolean hasNoGeometry(Feature f) {
        // Every drawing loop skips features that have no geometry or an empty one.
        return f.getGeometry() == null || f.getGeometry().isEmpty();
    }

    protected void renderFills(
            final MapViewport vpm, final Canvas canvas,
            CancelToken ct, StyleRenderer subStyle, Map<String, String> bshMap, RenderContext rpc
    ) {
        // Passing the null allPasses sentinel draws the fills and all three line passes for this
        // style in one call.
        renderFillPass(vpm, canvas, ct, subStyle, bshMap, rpc, allPasses);
    }

    protected void renderFillPass(
            final MapViewport vpm, final Canvas canvas,
            CancelToken cancelToken, StyleRenderer subStyle, Map<String, String> bshMap,
            RenderContext rpc, StylePass stylePass
    ) {
        final BasicStyleModel style = subStyle.getStyleModel();
        // Because && binds tighter than ||, this reads as: disabled, OR (no fill AND no line).
        if (!style.isEnabled() || !style.isRenderingFill() && !style.doesRenderLine()) {
            return;
        }

        // A null feature list draws nothing and registers nothing.
        List<Feature> features = subStyle.getFeatures();
        if (features == null) {
            return;
        }
        PathConverter converter = new PathConverter(vpm);

        String bshLineColor = null;
        String bshFillColor = null;
        String bshAttributeExpr = null;
        String alphaAttr = null;


        // Keys read from the optional bsh map: bsh_fillcolor and bsh_linecolor hold color
        // expressions, attr_alpha names an alpha attribute, and attr_renderfill names a boolean
        // attribute that switches to per-feature fills. Missing keys stay null.
        if (bshMap != null) {
            bshFillColor = bshMap.get("bsh_fillcolor");
            bshLineColor = bshMap.get("bsh_linecolor");
            alphaAttr = bshMap.get("attr_alpha");
            bshAttributeExpr = bshMap.get("attr_renderfill");
        }

        // Fills are drawn only with the all-passes sentinel or the LINE pass. In draw's themed
        // path, every fill therefore lands between the background lines and the base lines.
        if (stylePass == allPasses || stylePass == StylePass.LINE) {
            for (Feature f : features) {
                if (cancelToken != null && cancelToken.isCancelled()) {
                    return;
                }

                if (hasNoGeometry(f)) {
                    continue;
                }
                // The alpha rules match the line passes, but the style alpha is gated by the area
                // alpha flag.
                int alpha = 255;

                if (style.isBolUseAlphaArea()) {
                    alpha = style.getIntAlpha();
                }

                if (alphaAttr != null && FeatureAttributes.hasAttributeCaseInsensitive(f, alphaAttr)) {
                    if (FeatureAttributes.getAttributeCaseInsensitive(f, alphaAttr) != null) {
                        alpha = ((Number) FeatureAttributes.getAttributeCaseInsensitive(f, alphaAttr)).intValue();
                    }
                }

                Geometry[] geoms = GeometrySplitter.split(f.getGeometry());
                for (Geometry geom : geoms) {
                    if (geom.isEmpty() || GeometryUtil2.isDegenerate(geom)) {
                        continue;
                    }
                    // With fill off the loop still runs, so features drawn only as lines are still
                    // registered below.
                    if (!style.isRenderingFill()) {
                        continue;
                    }
                    // Lines and points are never filled.
                    if (!converter.isArealGeometry(geom)) {
                        continue;
                    }
                    // The StyleRenderer's paints are changed in place for each part. The fill
                    // paint's color, alpha and shader remain set for the next feature unless they
                    // are overwritten.
                    Paint fillPaint = subStyle.getFillPaint();
                    Paint linePaint = subStyle.getLinePaint();

                    // With attr_renderfill set, the feature's boolean attribute decides whether
                    // this part is filled at all. Symbol store and name are then evaluated for
                    // each feature, with null as the fallback.
                    if (bshAttributeExpr != null) {
                        boolean applyFill = FeatureAttributes.getBooleanAttribute(f, bshAttributeExpr);
                        if (applyFill) {
                            String fillSymStore = bshInterpreter.evaluateString(style.getStrFillSymStore(), f, null);
                            String fillSymName = bshInterpreter.evaluateString(style.getStrFillSymName(), f, null);

                            boolean applied;

                            // The fill color comes from bsh_fillcolor, or is opaque black when
                            // that key is missing or cannot be applied.
                            if (bshFillColor != null) {
                                applied = ExpressionPaints.evaluateFill(bshInterpreter, bshFillColor, fillPaint, f);
                                if (!applied) {
                                    fillPaint.setColor(0xff000000);
                                }
                            } else {
                                fillPaint.setColor(0xff000000);
                            }

                            fillPaint.setAlpha(alpha);
                            // A non-empty symbol name tiles an SVG pattern scaled to the evaluated
                            // width. Otherwise the shader is removed so the plain color shows.
                            if (fillSymName != null && !fillSymName.isEmpty()) {
                                float width = getIntAttribute(f, style.getFillSymWidth());
                                width = scaleToScreen(width, false, vpm);
                                fillPaint.setStyle(Paint.Style.FILL);
                                fillPaint.setShader(createPatternShader(fillSymStore, fillSymName, width, fillPaint, subStyle.getFillPaint()));
                            } else {
                                fillPaint.setShader(null);
                            }
                            drawGeometryPath(converter, canvas, fillPaint, geom);

                        }
                    } else {
                        // Without the map, the style's fill color is applied only when it is a bsh
                        // expression, falling back to its fixed color. A plain color model leaves
                        // the paint's color as it was.
                        ColorModel color = style.getFillColor();
                        if (color.isBshColor()) {
                            boolean applied = ExpressionPaints.evaluateFill(bshInterpreter, color.getBsh(), fillPaint, f);
                            if (!applied) {
                                PaintStyler.applyColor(fillPaint, color);
                            }
                        }
                        // The current fill and line colors are saved, optionally replaced by the
                        // style's fill color while the SVG is rendered into the shader, and
                        // restored afterwards. The overwrite therefore only tints the symbol.
                        if (style.isRenderingFillPattern()) {
                            boolean bolSymOverwrite = style.isBolFillSymColorOverwrite();
                            int fillColor = fillPaint.getColor();
                            int lineColor = linePaint.getColor();

                            if (bolSymOverwrite) {
                                int colorValue = Color.argb(
                                        style.getFillColor().getAlpha(),
                                        style.getFillColor().getRed(),
                                        style.getFillColor().getGreen(),
                                        style.getFillColor().getBlue()
                                );
                                fillPaint.setColor(colorValue);
                                linePaint.setColor(colorValue);
                            }

                            float width = getIntAttribute(f, style.getFillSymWidth());
                            width = scaleToScreen(width, false, vpm);
                            String fillSymRepo = style.getStrFillSymStore();
                            // Quotes are stripped from the static symbol name. Unlike the
                            // attribute branch, store and name are taken literally rather than
                            // evaluated.
                            String fillSymName = style.getStrFillSymName().replace("\"", "");

                            fillPaint.setStyle(Paint.Style.FILL);
                            fillPaint.setShader(
                                    createPatternShader(
                                            fillSymRepo, fillSymName, width,
                                            bolSymOverwrite ? fillPaint : null,
                                            bolSymOverwrite ? linePaint : null
                                    )
                            );

                            fillPaint.setColor(fillColor);
                            linePaint.setColor(lineColor);
                        }

                        // The fill is drawn whether or not a pattern was set. With a shader, the
                        // pattern replaces the paint color while the alpha still applies.
                        fillPaint.setAlpha(alpha);
                        drawGeometryPath(converter, canvas, fillPaint, geom);
                    }
                }
                // Every feature with geometry is registered with all its split parts, whether or
                // not a fill was drawn. The background and foreground passes register nothing.
                rpc.register(geoms, f, true);
            }
        }

        // Lines run after all fills of this call, so they sit on top of them.
        if (style.doesRenderLine()) {

            if (stylePass == allPasses) {
                // With the sentinel, the three line passes run in enum order over the whole
                // feature list. The unknown-pattern warning flag is reset before each pass.
                for (StylePass linePass : StylePass.values()) {
                    hasUnknownLinePattern = false;
                    boolean cancel = drawLineParts(
                            vpm, canvas, cancelToken, subStyle, bshMap,
                            linePass, style, features, converter,
                            bshLineColor, alphaAttr
                    );
                    if (cancel) {
                        return;
                    }
                }
            } else {
                // A single pass ignores the cancel result because nothing follows it in this
                // method.
                drawLineParts(
                        vpm, canvas, cancelToken, subStyle, bshMap,
                        stylePass, style, features, converter,
                        bshLineColor, alphaAttr
                );
            }
        }


    }

    protected void renderText(
            final MapViewport vpm, final Canvas canvas,
            CancelToken ct, StyleRenderer subStyle, RenderContext rpc
    ) {
        final BasicStyleModel style = subStyle.getStyleModel();
        if (style.isEnabled()) {
            // Text is delegated to a new CompositeLayer built over this style's features on each
            // call.
            if (style.isRenderingText()) {
                CompositeLayer layer = new CompositeLayer(
                        context, style, null, subStyle.getFeatures(), bshInterpreter
                );
                layer.draw(vpm, canvas, ct, rpc);
            }
        }
    }

    /**
     * Forces the next prepare to fetch again, and makes draw return early until it does. The
     * static cache entries are left in place.
     */
    protected void resetIndex() {
        this.cachedEnvelope = null;
        this.featureIndex = null;
    }

    @Override
    public void draw(MapViewport vpm, Canvas canvas, CancelToken cancelToken, RenderContext rpc
    ) {
        try {
            // An early cancel, or a missing index (no completed prepare yet, or a call to
            // resetIndex), paints nothing.
            if (cancelToken != null && cancelToken.isCancelled()) {
                return;
            }
            long t = System.currentTimeMillis();
            if (featureIndex == null) {
                return;
            }
            // STRtree.query returns the features whose stored bounding envelopes intersect the
            // viewport. That can include features whose shapes lie just outside it.
            List<Feature> features = featureIndex.query(vpm.getEnvelope());
            prepareFeatures(features, vpm);

            SimpleStyleCollectionModel styleCollection = getStyleCollection(vpm);
            BasicStyleModel defaultStyle = styleCollection.getStyle(BasicStyleModel.class);
            // The themed path is taken when the collection has no enabled default BasicStyleModel.
            if (defaultStyle == null || !defaultStyle.isEnabled()) {
                ColorThemingStyleModel cts = styleCollection.getStyle(ColorThemingStyleModel.class);
                AbstractThemeClassifier weightLayer;
                // A dynamic theme source needs the data connection and the feature request to
                // classify. Other sources use the ColorThemingStyleModel alone.
                if (cts.getThemeSource() instanceof DynamicThemeSourceModel) {
                    weightLayer = new DynamicThemeRenderer(
                            context, cts,
                            dataProvider, getRenderParams(vpm), bshInterpreter);
                } else {
                    weightLayer = new ThemedStyleLayer(cts);
                }
                // classify splits the visible features into one StyleRenderer per theme class.
                List<StyleRenderer> subStyles = weightLayer.classify(features, bshInterpreter, cancelToken);
                // Pass-major loop: background lines of every class first, then fills with base
                // lines, then foreground lines. One class's fill thus never covers another class's
                // background line. Symbols and then text for all classes follow in two further
                // loops.
                for (StylePass stylePass : StylePass.values()) {
                    for (StyleRenderer sub : subStyles) {
                        if (cancelToken != null && cancelToken.isCancelled()) {
                            return;
                        }
                        renderFillPass(vpm, canvas, cancelToken, sub, null, rpc, stylePass);
                    }
                }
                for (StyleRenderer sub : subStyles) {
                    if (cancelToken != null && cancelToken.isCancelled()) {
                        return;
                    }
                    renderSymbols(vpm, canvas, cancelToken, sub, rpc);
                }
                for (StyleRenderer sub : subStyles) {
                    if (cancelToken != null && cancelToken.isCancelled()) {
                        return;
                    }
                    renderText(vpm, canvas, cancelToken, sub, rpc);
                }
            } else {
                // The single default style receives all visible features and draws them through
                // renderAll.
                StyleRenderer subStyle = new StyleRenderer(defaultStyle);
                subStyle.setFeatures(features);
                renderAll(vpm, canvas, cancelToken, subStyle, rpc);
            }


            // The elapsed milliseconds are appended directly after the key.
            Logger.log(Level.TRACE, "LayerRenderer  painted layer (key) " + layerModel.getKey() + (System.currentTimeMillis() - t));

        } catch (Exception messageException) {
            Throwable cause = messageException.getCause();
            String causeStr = cause != null ? " cause: " + cause.getMessage() : "";
            Logger.error("LayerRenderer  layer " + layerModel.getKey() + " " + messageException.getMessage() + causeStr);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Only a hidden layer drops its data. It always drops its own index, and drops its static
        // cache entries too when it is also being deselected, so the next prepare fetches from the
        // connection.
        if (!getModel().isVisible()) {
            this.resetIndex();
            if (!selected) {
                if (LayerRenderer.treeCache != null) {
                    LayerRenderer.treeCache.remove(layerModel.getKey());
                }
                if (LayerRenderer.envelopeCache != null) {
                    LayerRenderer.envelopeCache.remove(layerModel.getKey());
                }
            }
        }
    }

    @Override
    public void prepare(MapViewport vpm, CancelToken cancelToken) throws LayerException {

        LayerModel layerModel = getLayerModel();
        FeatureRequest params = getRenderParams(vpm);
        // moduleKey is refreshed before any early return because the caching checks and SVG
        // loading below use it.
        this.moduleKey = params.getModuleKey();
        String key = this.layerModel.getKey();

        long t = System.currentTimeMillis();
        Logger.log(Level.INFO, "LayerRenderer  start retrieveData Layer (key) " + key);
        // get the vp envelope
        Envelope envelope = vpm.getEnvelope();

        // Fast path: the previously loaded area still covers the viewport, so the current index is
        // kept.
        if (this.cachedEnvelope != null && this.cachedEnvelope.contains(envelope)) {
            this.ready = true;
            return;
        }
        // envelope not covered, retrieve new data
        int defaultSrid = TaskModelHelper.defaultSrid;
        // The static cache is used only when defaultSrid is positive, moduleKey is set and differs
        // from it, both maps exist, and this renderer's map owns the caches.
        if (defaultSrid > 0 && this.moduleKey != null && defaultSrid != this.moduleKey
                && LayerRenderer.envelopeCache != null && LayerRenderer.treeCache != null) {
            if (mapId != null && mapId.equals(LayerRenderer.cacheOwnerKey)) {
                Envelope cacheEnv = LayerRenderer.envelopeCache.get(key);
                // The cached envelope must fully contain the viewport. The viewport envelope, not
                // the cached one, becomes cachedEnvelope, so a later viewport outside it checks
                // the static cache again.
                if (cacheEnv != null && cacheEnv.contains(envelope)) {
                    STRtree tree = LayerRenderer.treeCache.get(key);
                    if (tree != null) {
                        Logger.log(Level.INFO, "using static cache for " + this.layerModel.getName() + ", size " + tree.size());
                        this.featureIndex = tree;
                        this.cachedEnvelope = envelope;
                        this.ready = true;
                        return;
                    }
                }
            }
        }
        // With minimum cache size on, a viewport narrower or lower than the minimum is grown
        // symmetrically. For example, width 300 with minimum 1000 grows by 350 on each side to
        // 1000. Larger sizes are left unchanged.
        if (layerModel.isBolCacheMinEnv()) {
            double minEnv = layerModel.getDblCacheEnvSize();
            if (envelope.getWidth() < minEnv) {
                double awph = minEnv - envelope.getWidth();
                envelope.expandBy(awph / 2, 0);
            }
            if (envelope.getHeight() < minEnv) {
                double aphe = minEnv - envelope.getHeight();
                envelope.expandBy(0, aphe / 2);
            }
        }

        // Symbol SVGs for this map and module are loaded on every fetch, before the data read.
        SvgLoader.loadSvgs(context, mapId, moduleKey);
        try {
            // The connection result and its query are created once per renderer and reused by
            // later fetches and by dynamic theming in draw.
            if (dataProvider == null) {
                dataProvider = ConnectionManager.createResult(context, mapId, -200, params.getKey());
            }
            if (dataName == null) {
                dataName = dataProvider.buildQuery(context, params);
            }
            // A cancel at any of these checks leaves cachedEnvelope unchanged, and the finally
            // block still marks the layer ready.
            if (cancelToken != null && cancelToken.isCancelled()) {
                return;
            }
            FeatureIterator ids = dataProvider.openReader(context, params, dataName, envelope, null);
            if (cancelToken != null && cancelToken.isCancelled()) {
                return;
            }
            // A new tree replaces the old index before reading. Features without geometry are not
            // indexed, and each other feature is stored under its geometry's bounding envelope.
            this.featureIndex = new STRtree();
            while (ids.hasNext()) {
                if (cancelToken != null && cancelToken.isCancelled()) {
                    return;
                }
                Feature feat = ids.next();
                Geometry geom = feat.getGeometry();
                if (geom != null && !geom.isEmpty()) {
                    this.featureIndex.insert(geom.getEnvelopeInternal(), feat);
                }
            }
            // Recorded only after the whole read has completed.
            this.cachedEnvelope = envelope;

            // The lookup conditions, minus the null checks on the maps, decide whether this tree
            // is shared with other renderers of the owning map.
            if (TaskModelHelper.defaultSrid > 0 && this.moduleKey != null && TaskModelHelper.defaultSrid != this.moduleKey && mapId != null && mapId.equals(LayerRenderer.cacheOwnerKey)) {
                LayerRenderer.envelopeCache.put(key, envelope);
                LayerRenderer.treeCache.put(key, this.featureIndex);
            }
            Logger.log(Level.INFO, this.layerModel.getName() + " (" + key + "): "
                    + this.featureIndex.size() + " features retrieved and cached ");
        } catch (LayerException messageException) {
            if (LayerRenderer.treeCache != null)
                LayerRenderer.treeCache.remove(key);
            if (LayerRenderer.envelopeCache != null)
                LayerRenderer.envelopeCache.remove(key);
            Logger.error("LayerRenderer  - could not load feature for "
                    + this.layerModel.getName() + " (" + key + ")\nwith " + params + " \n" + messageException.getMessage());
            // re-throw exception
            throw messageException;
        } finally {
            // ready is set in every outcome: cached, loaded, cancelled or failed.
            this.ready = true;
            Logger.log(Level.INFO, "LayerRenderer  finally retrieveData Layer (key) " + key + (System.currentTimeMillis() - t));
        }
    }

    protected FeatureRequest getRenderParams(MapViewport MVPort) {
        // The viewport argument is not used; the request is built from the layer model's getFmd
        // value alone.
        return TaskModelHelper.toFeatureQuery(getLayerModel().getFmd());
    }

    /**
     * Declaration order is the drawing order wherever values() is iterated: background lines, then
     * base lines (with fills in the themed path), then foreground lines.
     */
    protected enum StylePass {
        BACKGROUND,
        LINE,
        FOREGROUND
    }

}
