/*
 * Holds the resolved placement of one symbol: symbol text, width, height, angle, shifts, optional
 * override paints and a list of distances. Each text setter tries to parse a number and convert it
 * to pixels at once. When parsing fails it marks the value invalid, so updateShifts and
 * updateAngle, or callers through the eval methods, evaluate it per feature. Pixel conversion uses
 * relativeUnit when each setter runs, so setRelativeUnit has to come before the width, height and
 * shift setters. offsetX and offsetY then combine the shifts, rotating them by the angle when
 * shiftInOri is set.
 */
package app.render2;

import android.graphics.Paint;

import app.render.MapViewport;
import app.render.ScaleUtils;

import app.renbenor.PaintStyler;
import app.renbenor.TextUtils2;

import de.garverex.android.feature.Feature;
import de.garverex.android.feature.bsh.FeatBshCache;
import de.garverex.riwajump.model.style.ColorModel;
import de.garverex.riwajump.model.style.SymbolStyleModel;

import java.util.ArrayList;

class SymbolLayout {

    private final SymbolStyleModel style;
    private String symbol;
    private String widthText;
    private boolean hasWidth;
    private boolean widthInvalid;
    /**
     * Width and height both fall back to 20 before pixel conversion; evalWidth and evalHeight pass
     * the same 20 as their default.
     */
    private float width = 20;
    private boolean heightAbsolute;
    private String heightText;
    private float height = 20;
    private boolean hasHeight;
    private boolean heightInvalid;
    private String angleText;
    private float angle = 0;
    private boolean angleInvalid;
    private boolean hasAngle;
    private boolean relativeUnit;
    private float shiftLeft = 0;
    private boolean hasShiftLeft;
    private boolean shiftLeftInvalid;
    private String shiftLeftText;
    private float shiftTop = 0;
    private boolean hasShiftTop;
    private boolean shiftTopInvalid;
    private String shiftTopText;
    private Paint linePaint;
    private Paint fillPaint;
    /**
     * Created on first use by addDistance or resetDistances; it stays null until then.
     */
    private ArrayList<Float> distances;
    private boolean shiftInOri;
    private final FeatBshCache evaluator;
    private int position;

    SymbolLayout(SymbolStyleModel style, FeatBshCache evaluator) {
        this.style = style;
        this.evaluator = evaluator;
    }

    private float evalNumber(Feature f, String s, FeatBshCache evaluator) {
        // Passes 0D as the evaluator's default value.
        return (float) evaluator.evaluateDouble(s, f, 0D);
    }

    private float evalAngle(Feature f, String s, FeatBshCache evaluator) {
        return (float) evaluator.evaluateDouble(s, f, 0D);
    }

    private float scaleValue(MapViewport vp, float value) {
        return toPixels(vp, value, relativeUnit);
    }

    boolean isRelativeUnit() {
        return relativeUnit;
    }

    boolean isHeightInvalid() {
        return heightInvalid;
    }

    boolean isWidthInvalid() {
        return widthInvalid;
    }

    void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    void setShiftInOri(boolean shiftInOri) {
        this.shiftInOri = shiftInOri;
    }

    /**
     * Non-blank text that fails to parse leaves shiftLeft at 0 and sets shiftLeftInvalid, so
     * updateShifts evaluates it per feature.
     */
    void setShiftLeft(MapViewport vp, String shiftLeftText) {
        this.shiftLeftText = shiftLeftText;
        this.shiftLeft = 0;
        this.hasShiftLeft = TextUtils2.isNotBlank(shiftLeftText);
        shiftLeftInvalid = false;

        if (hasShiftLeft) {
            try {
                shiftLeft = scaleValue(vp, Float.parseFloat(shiftLeftText));
            } catch (NumberFormatException ex) {
                shiftLeftInvalid = true;
            }
        }
    }

    void setShiftTop(MapViewport vp, String shitToptext) {
        this.shiftTopText = shitToptext;
        shiftTop = 0;

        hasShiftTop = TextUtils2.isNotBlank(shitToptext);
        shiftTopInvalid = false;

        if (hasShiftTop) {
            try {
                // Negated like the evaluated value in updateShifts, so a positive top shift lowers
                // y.
                shiftTop = scaleValue(vp, Float.parseFloat(shitToptext) * -1);
            } catch (NumberFormatException ex) {
                shiftTopInvalid = true;
            }
        }
    }

    void setAngle(String angle) {
        angleText = angle;

        this.angle = 0;

        hasAngle = TextUtils2.isNotBlank(angle);
        angleInvalid = false;

        if (hasAngle) {
            try {
                // A numeric angle is converted to degrees once here.
                this.angle = toDegrees(Float.parseFloat(angle));
            } catch (NumberFormatException ex) {
                angleInvalid = true;
            }
        }
    }

    // Unit 1 is gon: multiplying by 0.9 gives degrees, e.g. 100 gon become 90°.
    private float toDegrees(float value) {
        return style.getIntUnitAngle() == 1 ? value * 0.9f : value;
    }

    void setRelativeUnit(int relativeUnit) {
        this.relativeUnit = relativeUnit == 1;
    }

    void setHeight(float height) {
        this.height = height;
    }

    /**
     * With ratioUnit set, the text is not parsed and hasHeight stays false. The default 20 is then
     * converted, as is the default left after a failed parse.
     */
    void setHeightText(MapViewport vp, boolean ratioUnit, String heightText) {
        this.heightText = heightText;
        this.height = 20;

        hasHeight = false;
        heightInvalid = false;

        heightAbsolute = !ratioUnit;
        if (heightAbsolute) {
            hasHeight = TextUtils2.isNotBlank(heightText);

            if (hasHeight) {
                try {
                    height = Float.parseFloat(heightText);
                } catch (NumberFormatException ex) {
                    heightInvalid = true;
                }
            }
        }

        height = toPixels(vp, height, relativeUnit);
    }

    void setWidth(float width) {
        this.width = width;
    }

    void setWidthText(MapViewport vp, String width) {
        widthText = width;
        this.width = 20;

        hasWidth = TextUtils2.isNotBlank(width);
        widthInvalid = false;

        if (hasWidth) {
            try {
                this.width = Float.parseFloat(width);
            } catch (NumberFormatException ex) {
                widthInvalid = true;
            }
        }

        // Converted even when blank or invalid, so width always holds a pixel value, starting from
        // 20 when no number was parsed.
        this.width = toPixels(vp, this.width, relativeUnit);
    }

    void createPaints() {
        // Both paints are cleared first, so a style without overrides never keeps paints from an
        // earlier call.
        linePaint = null;
        fillPaint = null;

        if (style.isBolOverwriteLineColor()) {
            final ColorModel lc = style.getLineColor();
            if (lc != null) {
                linePaint = new Paint();
                PaintStyler.applyColor(linePaint, lc);
                linePaint.setStyle(Paint.Style.STROKE);
            }
        }
        if (style.isBolOverwriteAreaColor()) {
            final ColorModel fc = style.getFillColor();
            if (fc != null) {
                fillPaint = new Paint();
                PaintStyler.applyColor(fillPaint, fc);
                fillPaint.setStyle(Paint.Style.FILL);

            }
        }
    }

    void setPosition(int position) {
        this.position = position;
    }

    void addDistance(float dist) {
        if (distances == null) {
            resetDistances();
        }
        distances.add(dist);
    }

    void updateShifts(MapViewport vp, Feature f) {

        // Only expression shifts are evaluated here; numeric shifts keep the values converted in
        // their setters.
        if (hasShiftLeft && shiftLeftInvalid) {
            shiftLeft = scaleValue(vp, evalNumber(f, shiftLeftText, evaluator));
        }

        if (hasShiftTop && shiftTopInvalid) {
            shiftTop = scaleValue(vp, evalNumber(f, shiftTopText, evaluator) * -1);
        }
    }

    void updateAngle(Feature f) {
        // A fixed angle was converted once in setAngle; an expression is converted per feature.
        if (hasAngle && angleInvalid) {
            angle = toDegrees(evalAngle(f, angleText, evaluator));
        }

        // Without a configured angle, each feature starts with an empty distance list.
        if (!hasAngle) resetDistances();
    }

    float toPixels(MapViewport vp, float value, boolean relativePixelUnit) {
        // The viewport, relativePixelUnit flag and the fixed 72 all go to
        // ScaleUtils.scaleLineWidth.
        return ScaleUtils.scaleLineWidth(value, relativePixelUnit, vp, 72);
    }

    float evalHeight(Feature f, FeatBshCache evaluator) {
        return (float) evaluator.evaluateDouble(heightText, f, 20d);
    }

    float evalWidth(Feature f, FeatBshCache evaluator) {
        return (float) evaluator.evaluateDouble(widthText, f, 20d);
    }

    /**
     * Returns 0 while no distance is stored; after that, calcDistance must be below the list size.
     */
    float getDistance(int calcDistance) {
        if (distances != null && distances.size() > 0) {
            return distances.get(calcDistance);
        }
        return 0;
    }

    Paint getFillPaint() {
        return fillPaint;
    }

    Paint getLinePaint() {
        return linePaint;
    }

    String getSymbol() {
        return symbol;
    }

    String evalSymbol(Feature f, FeatBshCache evaluator) {
        // Evaluates the stored symbol for the feature with an empty string as default.
        return evaluator.evaluateString(symbol, f, "");
    }

    float getAngle() {
        return angle;
    }

    float getHeight() {
        return height;
    }

    float getWidth() {
        return width;
    }

    int getPosition() {
        return position;
    }

    /**
     * With shiftInOri the shift vector is rotated by −angle degrees. At angle 90 with shiftLeft 10
     * and shiftTop 0, a = −π/2, so the x offset is 10·0 − 0·(−1) = 0.
     */
    float offsetX(float x) {
        float o = shiftLeft;
        if (shiftInOri) {
            final double a = Math.toRadians(angle * -1);
            o = (float) (shiftLeft * Math.cos(a) - shiftTop * Math.sin(a));
        }
        return x + o;

    }

    /**
     * Same rotation as offsetX: at angle 90 with shiftLeft 10 and shiftTop 0, the y offset is
     * 10·(−1) + 0·0 = −10.
     */
    float offsetY(float y) {
        float o = shiftTop;
        if (shiftInOri) {
            final double a = Math.toRadians(angle * -1);
            o = (float) (shiftLeft * Math.sin(a) + shiftTop * Math.cos(a));
        }
        return y + o;
    }

    boolean hasNoGeometry(Feature feat) {
        // A null or empty geometry counts as having none.
        return (feat.getGeometry() == null || feat.getGeometry().isEmpty());
    }

    void resetDistances() {
        if (distances != null) {
            distances.clear();
        } else {
            distances = new ArrayList<>();
        }
    }

    boolean hasAngle() {
        return hasAngle;
    }

    boolean isHeightAbsolute() {
        return heightAbsolute;
    }

    boolean hasHeight() {
        return hasHeight;
    }

    boolean hasWidth() {
        return hasWidth;
    }
}
