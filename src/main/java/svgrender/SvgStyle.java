/*
 * Builds AndroidSVG render options whose CSS rule recolours every element from the colours of up
 * to two Paints. filter returns this, so it chains after getInstance.
 */
package svgrender;

import android.graphics.Color;
import android.graphics.Paint;

import com.caverock.androidsvg.RenderOptions;

import java.util.Locale;

/**
 * Render options of an SVG symbol that recolour its fills and strokes through a CSS override.
 */
public class SvgStyle extends RenderOptions {

    public SvgStyle() {
        super();
    }

    /** A new instance per call. */
    public static SvgStyle getInstance() {
        return new SvgStyle();
    }

    /**
     * Paints every fill with {@code fill} and every stroke with {@code stroke}; a null paint keeps
     * the symbol's own colour.
     */
    public SvgStyle filter(Paint fill, Paint stroke) {
        StringBuilder css = new StringBuilder();
        if (fill != null) {
            css.append(declaration("fill", fill.getColor()));
        }
        if (stroke != null) {
            css.append(declaration("stroke", stroke.getColor()));
        }
        // With both paints null, no CSS is set and the options stay as they were.
        if (css.length() > 0) {
            css(" * { " + css + "}");
        }
        return this;
    }

    private static String declaration(String property, int color) {
        // Locale.ROOT keeps the decimal point a dot. Example: colour 0x80FF0000 gives
        // fill:#ff0000; fill-opacity:0.502; because the mask drops alpha from the hex and 128/255
        // becomes the opacity.
        return String.format(Locale.ROOT, "%s:#%06x; %s-opacity:%.3f; ", property, color & 0xFFFFFF,
                property, Color.alpha(color) / 255f);
    }
}
