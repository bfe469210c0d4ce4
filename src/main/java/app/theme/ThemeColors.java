/*
 * Reads colors from theme attributes and mixes colors together. Lookups go through
 * MaterialAttributes. resolveColorValue then loads the color from a resource when the value names
 * one, and otherwise returns the value's raw data. The OrThrow lookups fail when an attribute is
 * missing, while resolveThemeColor and resolveColorStateList return null in that case and
 * resolveColorOrDefault substitutes a fallback. Blending scales the alpha of one color and then
 * composites it over the other.
 */
package app.theme;

import com.google.android.material.resources.MaterialAttributes;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

public class ThemeColors {
    /**
     * The alpha argument scales the color's existing alpha rather than replacing it. For example,
     * a color with alpha 128 and an alpha argument of 128 gives 128*128/255 = 64.
     */
    public static int withAlpha(int color, int alpha) {
        return androidx.core.graphics.ColorUtils.setAlphaComponent(color, Color.alpha(color) * alpha / 255);
    }

    public static int resolveColorOrDefault(Context context, int attrId, int defaultColor) {
        Integer themeColor = resolveThemeColor(context, attrId);
        return themeColor != null ? themeColor.intValue() : defaultColor;
    }

    public static int getColorFromThemeAttr(Context context, int attrId, String attrName) {
        return resolveColorValue(context, MaterialAttributes.resolveTypedValueOrThrow(context, attrId, attrName));
    }

    public static int getColorFromViewAttr(View view, int attrId) {
        return resolveColorValue(view.getContext(), MaterialAttributes.resolveTypedValueOrThrow(view, attrId));
    }

    public static int getColorOrDefault(View view, int attrId, int defaultColor) {
        return resolveColorOrDefault(view.getContext(), attrId, defaultColor);
    }

    public static Integer resolveThemeColor(Context context, int attrId) {
        TypedValue resolvedAttr = MaterialAttributes.resolve(context, attrId);
        if (resolvedAttr == null) {
            return null;
        }
        return Integer.valueOf(resolveColorValue(context, resolvedAttr));
    }

    public static ColorStateList resolveColorStateList(Context context, int attrId) {
        TypedValue resolvedAttr = MaterialAttributes.resolve(context, attrId);
        if (resolvedAttr == null) {
            return null;
        }
        // A resource reference is used before any inline value. An inline data value of 0 returns
        // null, the same as an unresolved attribute.
        if (resolvedAttr.resourceId != 0) {
            return androidx.core.content.ContextCompat.getColorStateList(context, resolvedAttr.resourceId);
        }
        if (resolvedAttr.data != 0) {
            return ColorStateList.valueOf(resolvedAttr.data);
        }
        return null;
    }

    public static boolean isLightColor(int color) {
        // A color of 0 is reported as not light without computing luminance. Any other color
        // counts as light when its luminance is above 0.5.
        if (color == 0) {
            return false;
        }
        return androidx.core.graphics.ColorUtils.calculateLuminance(color) > 0.5d;
    }

    /**
     * ColorUtils.compositeColors takes the foreground first, so the color named bottom is drawn
     * over the one named top.
     */
    public static int compositeColors(int top, int bottom) {
        return androidx.core.graphics.ColorUtils.compositeColors(bottom, top);
    }

    /**
     * ratio scales the alpha of bottomColor. For example, an opaque bottomColor with ratio 0.25
     * gets alpha round(255*0.25) = 64 before it is laid over topColor. A ratio of 0 therefore
     * leaves topColor's appearance.
     */
    public static int blendColors(int topColor, int bottomColor, float ratio) {
        int overlayColor = androidx.core.graphics.ColorUtils.setAlphaComponent(bottomColor, Math.round(((float) Color.alpha(bottomColor)) * ratio));
        return compositeColors(topColor, overlayColor);
    }

    public static int blendViewColors(View view, int topAttrId, int bottomAttrId, float ratio) {
        return blendColors(getColorFromViewAttr(view, topAttrId), getColorFromViewAttr(view, bottomAttrId), ratio);
    }

    /**
     * A resourceId of 0 means the attribute held an inline value, so data is returned as the
     * color.
     */
    private static int resolveColorValue(Context context, TypedValue resolvedAttr) {
        if (resolvedAttr.resourceId != 0) {
            return androidx.core.content.ContextCompat.getColor(context, resolvedAttr.resourceId);
        }
        return resolvedAttr.data;
    }
}
