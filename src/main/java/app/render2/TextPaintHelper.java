/*
 * Holds the mutable label state that a text renderer fills in prepare and reads while drawing:
 * which geometries to label, the shape mode, the keypad alignment, the font, the shifts and the
 * layout size. The evaluate methods turn style expressions into values per feature and fall back
 * to fixed defaults, and the offset and toScreen methods turn alignment and shifts into pixel
 * positions around an anchor.
 */
package app.render2;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Lineal;
import org.locationtech.jts.geom.Polygonal;
import org.locationtech.jts.geom.Puntal;

import de.garverex.android.feature.Feature;
import de.garverex.android.feature.bsh.FeatBshCache;
import de.garverex.riwajump.model.style.TextStyleModel;

import app.render.MapViewport;
import app.render.ScaleUtils;

/**
 * Paint and placement state of a label renderer: font, size, orientation, shift, alignment (1..9
 * as on a numeric keypad, see {@link TextStyleModel#LEFT_TOP}) and the kind of geometry it labels.
 */
class TextPaintHelper {
    static final int FILTER_POINTS = 0;
    static final int FILTER_LINES = 1;
    static final int FILTER_AREAS = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int shapeMode = 0;
    private int alignment = TextStyleModel.CENTER_CENTER;
    /**
     * -1 matches no filter case, so until setGeometryFilter is called isHidden hides only features
     * without geometry.
     */
    private int geometryFilter = -1;
    private float orientation = 0f;
    private boolean transInOri = false;
    private float transTop = 0f;
    private float transLeft = 0f;
    private boolean widthFit = false;
    private boolean heightFit = false;
    private String defaultWidth = "0";
    private float width = 0f;
    private float layoutHeight = 0f;

    Paint getPaint() {
        return paint;
    }

    int getShapeMode() {
        return shapeMode;
    }

    void setShapeMode(int shapeMode) {
        this.shapeMode = shapeMode;
    }

    /** Alignment text of the style ("1".."9"); anything else centres the label. */
    void setAlignment(String alignment) {
        try {
            // trim allows padded text, so " 7 " gives 7. "0", "12" and "x" fall back to centre,
            // and so does a null text, whose NullPointerException the catch also handles.
            int value = Integer.parseInt(alignment.trim());
            this.alignment = value >= 1 && value <= 9 ? value : TextStyleModel.CENTER_CENTER;
        } catch (RuntimeException e) {
            this.alignment = TextStyleModel.CENTER_CENTER;
        }
    }

    /** One of FILTER_POINTS, FILTER_LINES, FILTER_AREAS: the geometries this renderer labels. */
    void setGeometryFilter(int geometryFilter) {
        this.geometryFilter = geometryFilter;
    }

    void setFont(String name, int style, Paint target) {
        target.setTypeface(Typeface.create(name, style));
    }

    float getOrientation() {
        return orientation;
    }

    void setOrientation(float orientation) {
        this.orientation = orientation;
    }

    void setTransInOri(boolean transInOri) {
        this.transInOri = transInOri;
    }

    void setTransTop(float transTop) {
        this.transTop = transTop;
    }

    void setTransLeft(float transLeft) {
        this.transLeft = transLeft;
    }

    /**
     * A length of the style in view pixels: pixel units are density scaled, map units follow the
     * viewport scale.
     */
    float scaleText(float value, boolean pixelUnit, MapViewport viewport) {
        if (pixelUnit) {
            return ScaleUtils.densityScaled(value);
        }
        // For example, a map length of 5 at viewport scale 2.0 gives 10.
        return value * (float) viewport.getScale();
    }

    /** True for features this renderer does not label (no geometry or another kind). */
    boolean isHidden(Feature feature) {
        Geometry geometry = feature.getGeometry();
        // Missing or empty geometry is hidden under every filter, including the unset one.
        if (geometry == null || geometry.isEmpty()) {
            return true;
        }
        switch (geometryFilter) {
            case FILTER_POINTS:
                return !(geometry instanceof Puntal);
            case FILTER_LINES:
                return !(geometry instanceof Lineal);
            case FILTER_AREAS:
                return !(geometry instanceof Polygonal);
            default:
                return false;
        }
    }

    String evaluateText(FeatBshCache evaluator, Feature feature, String expression) {
        // Without an evaluator, the expression text itself becomes the label.
        return evaluator != null ? evaluator.evaluateString(expression, feature, "") : expression;
    }

    float evaluateHeight(FeatBshCache evaluator, Feature feature, String expression) {
        // Height defaults to 10, while width, orientation and shifts default to 0. The same
        // default is used when no evaluator is set and is passed to evaluateDouble when one is.
        return evaluateNumber(evaluator, feature, expression, 10f);
    }

    float evaluateWidth(FeatBshCache evaluator, Feature feature, String expression) {
        return evaluateNumber(evaluator, feature, expression, 0f);
    }

    float evaluateOrient(FeatBshCache evaluator, Feature feature, String expression) {
        return evaluateNumber(evaluator, feature, expression, 0f);
    }

    float evaluateTransTop(FeatBshCache evaluator, Feature feature, String expression) {
        return evaluateNumber(evaluator, feature, expression, 0f);
    }

    float evaluateTransLeft(FeatBshCache evaluator, Feature feature, String expression) {
        return evaluateNumber(evaluator, feature, expression, 0f);
    }

    private float evaluateNumber(FeatBshCache evaluator, Feature feature, String expression, float fallback) {
        if (evaluator == null) {
            return fallback;
        }
        return (float) evaluator.evaluateDouble(expression, feature, fallback);
    }

    boolean isWidthFit() {
        return widthFit;
    }

    boolean isHeightFit() {
        return heightFit;
    }

    String getDefaultWidth() {
        return defaultWidth;
    }

    void setWidth(float width) {
        this.width = width;
    }

    float getLayoutHeight() {
        return layoutHeight;
    }

    /**
     * Shrinks the text size until a line of text fits the layout width and height.
     */
    void fitTextSize(float height, Paint target) {
        // A height of 0 or less keeps the paint's current size.
        if (height > 0) {
            target.setTextSize(height);
        }
        if (width > 0) {
            // A width of 0 or less skips fitting. Otherwise the size drops by 1 until four "M"
            // widths fit the width or the size reaches 1. For example, if M measures 30 at size 20
            // and scales with size, the loop stops at 16, where four M measure about 96 for a
            // width of 100.
            while (target.getTextSize() > 1f && target.measureText("M") * 4 > width) {
                target.setTextSize(target.getTextSize() - 1f);
            }
        }
    }

    /** The anchor x shifted by the style's left shift (turned with the label when set). */
    float toScreenX(float x) {
        // When the shift turns with the label, the (left, top) shift is rotated by minus the
        // orientation in degrees. For example, orientation 90 with left 10 and top 0 moves x by 0
        // and y by -10.
        if (transInOri && orientation != 0f) {
            double a = Math.toRadians(-orientation);
            return (float) (x + transLeft * Math.cos(a) - transTop * Math.sin(a));
        }
        return x + transLeft;
    }

    /** The anchor y shifted by the style's top shift (turned with the label when set). */
    float toScreenY(float y) {
        if (transInOri && orientation != 0f) {
            double a = Math.toRadians(-orientation);
            return (float) (y + transLeft * Math.sin(a) + transTop * Math.cos(a));
        }
        return y + transTop;
    }

    /** Distance from the box's left edge to the anchor: left 0, centre half, right full width. */
    float getOffsetX(Rect bounds) {
        // Alignments 1, 4 and 7 give column 0, alignments 2, 5 and 8 give column 1, and alignments
        // 3, 6 and 9 give column 2. For example, alignment 6 on a 40 wide box gives 40 * 2 / 2 =
        // 40.
        int column = (alignment - 1) % 3;
        return bounds.width() * column / 2f;
    }

    /**
     * Distance from the box's top to the anchor: top 0, centre half the height, bottom the
     * baseline (the height less the descent below it).
     */
    float getOffsetY(Rect bounds, float baselineDescent) {
        // Alignments 1 to 3 give row 0, 4 to 6 give row 1, and 7 to 9 give row 2. For example,
        // alignment 8 on a 20 high box with descent 4 gives 20 - 4 = 16.
        int row = (alignment - 1) / 3;
        if (row == 0) {
            return 0f;
        }
        if (row == 1) {
            return bounds.height() / 2f;
        }
        return bounds.height() - baselineDescent;
    }

    /** Grows the rect by the padding on each side. */
    static void clampRect(Rect rect, int padding) {
        // For example, padding 2 turns the rect 10,10 to 20,20 into 8,8 to 22,22.
        rect.inset(-padding, -padding);
    }

    static void clampRectF(RectF rect, int padding) {
        rect.inset(-padding, -padding);
    }
}
