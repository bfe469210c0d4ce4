/*
 * Draws a layer's text labels onto an Android Canvas, one or more per feature, placed at anchor
 * points taken from each geometry. The full constructor stores the style, features and expression
 * evaluator and creates the TextPaintHelper that carries the paint and per-label placement state.
 * draw first resolves layer-wide settings once: color, alpha, font, height, orientation and
 * shifts. A setting that does not parse as a number is instead evaluated per feature. For each
 * anchor it measures the text, builds and clamps a box, paints an optional background, draws the
 * lines with optional rotation and registers the box with the RenderContext.
 */
package app.render2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import app.render.MapViewport;
import app.render.LayerRenderer2;
import app.render.ExpressionPaints;

import app.renbenor.PaintStyler;
import app.renbenor.TextUtils2;

import geo.CoordinateMath;
import logging.Logger;
import app.task2.CancelToken;
import app.selection.RenderContext;
import app.selection.RenderUtils;
import org.tinylog.Level;

import de.garverex.android.feature.Feature;
import de.garverex.android.feature.bsh.FeatBshCache;
import de.garverex.riwajump.model.style.BasicStyleModel;
import de.garverex.riwajump.model.style.ColorModel;
import de.garverex.riwajump.model.style.FontModel;
import de.garverex.riwajump.model.style.TextStyleModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;

public abstract class AbstractTextRenderer implements LayerRenderer2 {

    /**
     * Handed to RenderUtils.registerBounds for every drawn label.
     */
    private GeometryFactory geometryFactory = new GeometryFactory();
    private BasicStyleModel style;
    private TextStyleModel textStyle;
    private String layerName;
    private List<Feature> features;

    /**
     * Before each label is drawn, draw writes orientation, shifts, width and text size into this
     * helper; its shape mode also decides which anchors pointsOf returns.
     */
    TextPaintHelper helper;

    private FeatBshCache evaluator;


    /**
     * An instance built only through this constructor has null features and a null helper, so draw
     * returns at its first check.
     */
    public AbstractTextRenderer(Context ctx) {
    }

    /**
     * style must be non-null, because its text style is read at once; a null text style is
     * tolerated and makes draw return early.
     */
    AbstractTextRenderer(Context ctx, BasicStyleModel style, String layerName, List<Feature> features, FeatBshCache evaluator) {
        this(ctx);
        this.style = style;
        this.textStyle = style.getTextStyle();
        this.layerName = layerName;
        this.features = features;

        this.evaluator = evaluator;
        this.helper = new TextPaintHelper();
    }

    /**
     * Returns the plain average of both coordinates, so (0,0) and (4,2) give (2,1); a null input
     * yields null.
     */
    private Coordinate midpoint(Coordinate c1, Coordinate c2) {
        if (c1 == null || c2 == null) return null;
        double x = (c1.x + c2.x) / 2;
        double y = (c1.y + c2.y) / 2;
        return new Coordinate(x, y);
    }


    /**
     * Returns a flat x,y array in view coordinates, which draw reads in pairs. It returns null
     * when the geometry type does not fit the current shape mode, such as a LineString in mode 3
     * or 4, and draw then skips the feature.
     */
    private float[] pointsOf(MapViewport transform, Geometry geometry) {
        float[] pts = null;
        Geometry geom;

        // The exact class check recurses only into plain collections; JTS multi-geometries
        // subclass GeometryCollection but fail this test, so they take the shape-mode switch.
        if (geometry.getClass().equals(GeometryCollection.class)) {
            List<float[]> coords = new ArrayList<>();

            for (int i = 0; i < geometry.getNumGeometries(); i++) {
                Geometry geometryN = geometry.getGeometryN(i);
                float[] array = pointsOf(transform, geometryN);
                coords.add(array);
            }

            // Joins child arrays in order and skips null children; children of 2 and 4 floats give
            // one array of 6.
            for (float[] coord : coords) {
                if (coord == null) continue;
                if (pts == null) {
                    pts = coord;
                    continue;
                }
                float[] newC = Arrays.copyOf(pts, pts.length + coord.length);
                System.arraycopy(coord, 0, newC, pts.length, coord.length);
                pts = newC;
            }


        } else {
            switch (helper.getShapeMode()) {

                // Gives one anchor per polygon part: its first coordinate.
                case 4: // first coordinate of each polygon
                    if (geometry instanceof Polygon) {
                        geom = geometry;
                        pts = transform.toViewCoords(geom.getCoordinate());
                    } else if (geometry instanceof MultiPolygon) {
                        MultiPolygon mp = (MultiPolygon) geometry;
                        Coordinate[] cs = new Coordinate[mp.getNumGeometries()];
                        for (int i = 0; i < mp.getNumGeometries(); i++) {
                            cs[i] = mp.getGeometryN(i).getCoordinate();
                        }
                        pts = transform.toViewCoords(cs);
                    }
                    break;

                case 1: // middle of the longest segment
                    if (geometry instanceof LineString) {
                        Coordinate[] array = geometry.getCoordinates();
                        double highestLength = 0D;
                        Coordinate highestCoord = null;
                        // The strict comparison keeps the first of several equally long segments.
                        for (int i = 1; i < array.length; i++) {
                            double length = CoordinateMath.distance(array[i - 1], array[i]);
                            if (length > highestLength) {
                                highestLength = length;
                                highestCoord = midpoint(array[i - 1], array[i]);
                            }
                        }
                        pts = transform.toViewCoords(highestCoord);
                    } else if (geometry instanceof MultiLineString) {
                        // get multiline center
                        MultiLineString mlStr = (MultiLineString) geometry;


                        // The search spans all parts, so a multiline gets only one anchor, at the
                        // middle of its longest segment overall.
                        double highestLength = 0D;
                        Coordinate highestCoord = null;
                        for (int m = 0; m < mlStr.getNumGeometries(); m++) {
                            Coordinate[] array = mlStr.getGeometryN(m).getCoordinates();
                            for (int i = 1; i < array.length; i++) {
                                double length = CoordinateMath.distance(array[i - 1], array[i]);
                                if (length > highestLength) {
                                    highestLength = length;
                                    highestCoord = midpoint(array[i - 1], array[i]);
                                }
                            }
                        }
                        pts = transform.toViewCoords(highestCoord);
                    }

                    break;
                case 2: // middle of every segment
                    if (geometry instanceof LineString) {
                        Coordinate[] array = geometry.getCoordinates();
                        // A LineString with no coordinates gives an empty result array.
                        Coordinate[] res = new Coordinate[Math.max(0, array.length - 1)];
                        for (int i = 1; i < array.length; i++) {
                            res[i - 1] = midpoint(array[i - 1], array[i]);
                        }
                        pts = transform.toViewCoords(res);
                    } else if (geometry instanceof MultiLineString) {
                        MultiLineString mlStr = (MultiLineString) geometry;

                        List<Coordinate> resultList = new ArrayList<>();

                        // Parts are visited in order and their midpoints appended, so anchors
                        // follow the drawing order of the parts.
                        for (int m = 0; m < mlStr.getNumGeometries(); m++) {
                            Coordinate[] array = mlStr.getGeometryN(m).getCoordinates();
                            for (int i = 1; i < array.length; i++) {
                                resultList.add(midpoint(array[i - 1], array[i]));
                            }
                        }
                        Coordinate[] res = new Coordinate[resultList.size()];
                        pts = transform.toViewCoords(resultList.toArray(res));
                    }
                    break;
                case 3: // interior point of each polygon
                    // JTS interior points always lie inside the polygon, even a concave one,
                    // unlike a centroid.
                    if (geometry instanceof Polygon) {
                        geom = geometry.getInteriorPoint();
                        pts = transform.geometryToViewCoords(geom);
                    } else if (geometry instanceof MultiPolygon) {
                        MultiPolygon mp = (MultiPolygon) geometry;
                        Coordinate[] cs = new Coordinate[mp.getNumGeometries()];
                        for (int i = 0; i < mp.getNumGeometries(); i++) {
                            cs[i] = mp.getGeometryN(i).getInteriorPoint().getCoordinate();
                        }
                        pts = transform.toViewCoords(cs);
                    }
                    break;
                case 0:
                    // Mode 0 passes the whole geometry to the viewport's conversion unchanged.
                    pts = transform.geometryToViewCoords(geometry);
                    break;
            }
        }

        return pts;
    }

    @Override
    public void draw(MapViewport viewport, Canvas canvas, CancelToken cancelToken, RenderContext renderContext) {

        // && binds tighter than ||, so this returns when the token is cancelled or when there are
        // no features.
        if (cancelToken != null && cancelToken.isCancelled() || features == null) return;

        if (textStyle == null || !textStyle.isEnabled()) return;

        // prepare runs before any helper state is read in this call.
        prepare();


        long tt = System.currentTimeMillis();

        if (!TextUtils2.isNotBlank(textStyle.getStrText()))

            return;


        // Sets the layer-wide text color; an expression color may replace it per label further
        // down.
        PaintStyler.applyColor(helper.getPaint(), textStyle.getColorText());
        int globalAlpha = 255;
        if (style.isBolUseAlphaText()) {
            // globalAlpha is applied to the paint after every color choice, so it decides the
            // final alpha of each label.
            globalAlpha = style.getIntAlpha(); // als int
        }


        final FontModel font = textStyle.getFontText();
        helper.setFont(font.getName(), font.getStyle(), helper.getPaint());
        // Unit 1 means pixels; any other unit is read as points and multiplied by 1.33, so 12
        // becomes 15.96.
        boolean textHeightPixelUnit = textStyle.getIntUnitLengthText() == 1; //pixel
        boolean dynamicHeight = false;
        float defaultHeight = 10f;
        try {
            defaultHeight = Float.parseFloat(textStyle.getStrHeight());
            if (!textHeightPixelUnit) { // points
                defaultHeight *= 1.33f;
            }
        } catch (NumberFormatException ex) {
            // A height that is not a number is treated as an expression and evaluated per feature;
            // the default of 10 is then not used.
            dynamicHeight = true;
        }

        //orientation
        float defaultOrientation = 0f;
        helper.setOrientation(defaultOrientation);
        boolean dynamicOrientation = false;
        boolean hasOrientation = TextUtils2.isNotBlank(textStyle.getStrOrient());
        // The flag is set first and cleared only when parsing succeeds, so a non-numeric
        // orientation is evaluated per feature. hasOrientation stays true in both cases and later
        // enables rotation.
        if (hasOrientation) {
            dynamicOrientation = true;
            try {
                defaultOrientation = Float.parseFloat(textStyle.getStrOrient());
                helper.setOrientation(defaultOrientation);
                dynamicOrientation = false;
            } catch (NumberFormatException ex) {
            }
        }
        helper.setTransInOri(textStyle.isBolTransInOri());
        // top
        boolean pixelUnit = textStyle.getIntUnitLength() == 1; //pixel

        float transTop = 0f;
        helper.setTransTop(transTop);
        boolean transTopDynamic = false;
        String strTransTop = textStyle.getStrTransTop();
        if (TextUtils2.isNotBlank(strTransTop)) {
            transTopDynamic = true;
            try {
                // The top shift is negated, so a positive value moves the label to a smaller y,
                // that is up on the canvas.
                transTop = helper.scaleText(Float.parseFloat(strTransTop) * (-1f), pixelUnit, viewport);
                helper.setTransTop(transTop);
                transTopDynamic = false;
            } catch (NumberFormatException ex) {
            }
        }

        // left
        float transLeft = 0f;
        helper.setTransLeft(transLeft);
        boolean transLeftDynamic = false;
        String strTransLeft = textStyle.getStrTransLeft();
        if (TextUtils2.isNotBlank(strTransLeft)) {
            transLeftDynamic = true;
            try {
                // The left shift keeps its sign; non-numeric text leaves transLeftDynamic set for
                // per-feature evaluation.
                transLeft = helper.scaleText(Float.parseFloat(strTransLeft), pixelUnit, viewport);
                helper.setTransLeft(transLeft);
                transLeftDynamic = false;
            } catch (NumberFormatException ex) {
            }
        }

        Paint opaquePaint = null;
        // opaquePaint is created only here and used only under the same opaque check in the loop.
        if (textStyle.isBolOpaque()) {
            opaquePaint = new Paint();
            ColorModel opaqueColor = textStyle.getColorOpaque();
            PaintStyler.applyColor(opaquePaint, opaqueColor);
            opaquePaint.setStyle(Paint.Style.FILL);
        }


        String text;
        // bounds and mx are reused for every label; each pass overwrites or resets them before
        // use.
        Rect bounds = new Rect();
        Matrix mx = new Matrix();
        float scaledHeight = 0f;
        for (Feature f : features) {
            // Cancellation is checked per feature, so a cancelled draw can leave part of the
            // labels painted.
            if (cancelToken != null && cancelToken.isCancelled()) return;

            if (helper.isHidden(f)) continue;

            text = helper.evaluateText(evaluator, f, textStyle.getStrText());
            // Features whose evaluated text is blank get no label.
            if (!TextUtils2.isNotBlank(text)) continue;

            if (dynamicHeight) {
                scaledHeight = helper.evaluateHeight(evaluator, f, textStyle.getStrHeight());
                if (!textHeightPixelUnit) { // points
                    scaledHeight *= 1.33f;
                }
            } else {
                scaledHeight = defaultHeight;
            }
            // The per-feature height is scaled by the helper before becoming the paint's text
            // size.
            helper.getPaint().setTextSize(helper.scaleText(scaledHeight, textHeightPixelUnit, viewport));

            // Width fitting runs only when both fit flags are set, after the text size above has
            // been applied.
            if (helper.isWidthFit() && helper.isHeightFit()) {
                float scaledWidth = helper.evaluateWidth(evaluator, f, helper.getDefaultWidth());
                helper.setWidth(scaledWidth);
                helper.fitTextSize(helper.getLayoutHeight(), helper.getPaint());

            }

            if (dynamicOrientation) {
                helper.setOrientation(helper.evaluateOrient(evaluator, f, textStyle.getStrOrient()));
            } else {
                helper.setOrientation(defaultOrientation);
            }

            // Unit 1 is gon and is converted after either the fixed or the evaluated value is
            // chosen; 100 gon becomes 90 degrees.
            if (textStyle.getIntUnitOrient() == 1) { // gon
                helper.setOrientation(helper.getOrientation() * 0.9f);
            }

            if (transTopDynamic) {
                transTop = helper.evaluateTransTop(evaluator, f, strTransTop);
                // Dynamic top shifts are negated after scaling, giving the same direction as the
                // fixed value parsed earlier.
                helper.setTransTop(helper.scaleText(transTop, pixelUnit, viewport) * (-1));
            }

            if (transLeftDynamic) {
                transLeft = helper.evaluateTransLeft(evaluator, f, strTransLeft);
                helper.setTransLeft(helper.scaleText(transLeft, pixelUnit, viewport));
            }
            int borderPadding = 3;

            // Shapes

            Geometry geometry = f.getGeometry();

            float[] points = pointsOf(viewport, geometry);

            if (points == null) continue;
            // Stepping by two reads x,y pairs; a trailing odd value would be ignored.
            for (int i = 0; i < points.length - 1; i = i + 2) {

                float[] ptText = new float[]{helper.toScreenX(points[i]), helper.toScreenY(points[i + 1])};

                // hText, the height of the whole measured string, also sets the line step below.
                helper.getPaint().getTextBounds(text, 0, text.length(), bounds);
                int hText = bounds.height();
                float origTop = bounds.top;
                float origBottom = bounds.bottom;
                String[] lines = text.split("\n");

                // For several lines the box is rebuilt from the widest line and the line count.
                // With hText 20 and 3 lines its height is 20 + 24 × 2 = 68, so it spans top −68 to
                // bottom 0. origBottom ends as the bottom of the last line.
                if (lines.length > 1) {
                    // dynamische Boundingbox für mehrzeilige Texte
                    int mW = 0;
                    for (String line : lines) {
                        helper.getPaint().getTextBounds(line, 0, line.length(), bounds);
                        if (mW < bounds.right) mW = bounds.right;
                        origBottom = bounds.bottom;
                    }

                    int boxHeight = (int) ((hText + (hText * 1.2f) * (lines.length - 1)));
                    bounds.left = 0;
                    bounds.right = mW;
                    bounds.top = boxHeight * -1;
                    bounds.bottom = 0;
                }

                float offsetY = helper.getOffsetY(bounds, origBottom);

                float offsetX = helper.getOffsetX(bounds);

                RectF rectF = new RectF(bounds);

                // The float box for registration and the int box for the background are moved to
                // the same spot; the int cast truncates fractions.
                rectF.offsetTo(ptText[0] - offsetX, ptText[1] - offsetY);
                bounds.offsetTo((int) (ptText[0] - offsetX), (int) (ptText[1] - offsetY));


                // Both boxes are padded or clamped with the same 3-pixel border so the background
                // and the registered area agree.
                TextPaintHelper.clampRect(bounds, borderPadding);


                TextPaintHelper.clampRectF(rectF, borderPadding);

                // Rotation happens only when an orientation is configured and the current value is
                // nonzero.
                boolean mustrotate = hasOrientation && Math.abs(helper.getOrientation()) > 0f;

                if (textStyle.isBolOpaque()) { // opaque

                    if (mustrotate) {
                        // The save/restore pair around the background keeps its rotation from
                        // affecting later drawing.
                        canvas.save();
                        canvas.rotate(helper.getOrientation() * -1f, ptText[0], ptText[1]);
                    }

                    ColorModel opaqueColor = textStyle.getColorOpaque();
                    // An expression color is evaluated per feature; when evaluation fails, the
                    // static opaque color is applied again.
                    if (opaqueColor.isBshColor() && !ExpressionPaints.evaluateFill(evaluator, opaqueColor.getBsh(), opaquePaint, f)) {
                        PaintStyler.applyColor(opaquePaint, opaqueColor);
                    }

                    canvas.drawRect(bounds, opaquePaint);

                    if (mustrotate) {
                        canvas.restore();
                    }
                }
                ColorModel textColor = textStyle.getColorText();
                if (textColor.isBshColor()) {
                    // Same fallback as the background color: a failed expression restores the
                    // static text color.
                    if (!ExpressionPaints.evaluateFill(evaluator, textColor.getBsh(), helper.getPaint(), f)) {
                        PaintStyler.applyColor(helper.getPaint(), textColor);
                    }

                    if (helper.getPaint().getAlpha() == 0) // color alpha not from bsh
                        helper.getPaint().setAlpha(255);
                }

                // A false result from the stroke evaluation for this layer resets the paint's font
                // to the style's font.
                if (layerName != null &&
                        !ExpressionPaints.evaluateStroke(evaluator, layerName, helper.getPaint(), f)) {
                    FontModel font2 = textStyle.getFontText();
                    helper.setFont(font2.getName(), font2.getStyle(), helper.getPaint());
                }

                helper.getPaint().setAlpha(globalAlpha);

                // The box top lies at ptText[1] − offsetY; origTop is negative above the baseline,
                // so subtracting it moves y down to the first baseline.
                float y = ptText[1] - offsetY - origTop;

                // Reset per label so the matrix passed to registerBounds carries only this label's
                // rotation.
                mx.reset();

                if (mustrotate) {
                    canvas.save();
                    canvas.rotate(helper.getOrientation() * -1, ptText[0], ptText[1]);
                    // The matrix records the same rotation as the canvas, so the registered box
                    // matches the rotated text.
                    mx.postRotate(helper.getOrientation() * -1f, ptText[0], ptText[1]);
                }

                for (String line : lines) {
                    canvas.drawText(line, ptText[0], y, helper.getPaint());
                    // Each further line sits 1.2 × hText lower; with hText 20 the baselines are 24
                    // apart.
                    y += hText * 1.2f;
                }

                if (mustrotate) {
                    canvas.restore();
                }
                // rectF is registered unrotated; the rotation travels separately in mx.
                RenderUtils.registerBounds(viewport, f, mx, rectF, renderContext, geometryFactory, null);
            }

        }

        // Logs the time spent on the whole layer, at trace level.
        Logger.log(Level.TRACE, "text painted " + (System.currentTimeMillis() - tt));
    }


    /**
     * Called at the start of every draw that passes the cancel, feature and enabled checks.
     */
    public abstract void prepare();

    TextStyleModel getTextStyle() {
        return textStyle;
    }

}
