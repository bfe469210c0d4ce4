/*
 * Tints a color by elevation: calculateOverlayAlpha turns an elevation into an overlay strength,
 * and blendOverlay mixes overlayColor in at that strength and layers a faint surfaceColor on top.
 * applyOverlay runs this only when enabled and the color matches backgroundColor. The Context
 * constructor reads the flag and colors from theme attributes, falling back to false and 0, and
 * takes density from display metrics.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.R;
import com.google.android.material.resources.MaterialAttributes;
import app.theme.ThemeColors;

public class ElevationOverlay {

    // Alpha given to the surface color before it is layered over the blended color.
    private static final int TINT_ALPHA = (int) Math.round(0.02 * 255);

    private final boolean enabled;
    private final int overlayColor;
    private final int surfaceColor;
    private final int backgroundColor;
    private final float density;

    public ElevationOverlay(Context context) {
        this(
            MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false),
            ThemeColors.resolveColorOrDefault(context, R.attr.elevationOverlayColor, 0),
            ThemeColors.resolveColorOrDefault(context, R.attr.elevationOverlayAccentColor, 0),
            ThemeColors.resolveColorOrDefault(context, R.attr.colorSurface, 0),
            context.getResources().getDisplayMetrics().density
        );
    }

    public ElevationOverlay(boolean enabled, int overlayColor, int surfaceColor, int backgroundColor, float density) {
        this.enabled = enabled;
        this.overlayColor = overlayColor;
        this.surfaceColor = surfaceColor;
        this.backgroundColor = backgroundColor;
        this.density = density;
    }

    /**
     * Alpha is ignored on the input but not on backgroundColor, so a backgroundColor that is not
     * fully opaque never matches.
     */
    private boolean isOpaqueBackground(int color) {
        int backgroundColor = this.backgroundColor;
        return ColorUtils.setAlphaComponent(color, 255) == backgroundColor;
    }

    public float calculateOverlayAlpha(float elevation) {
        if (density <= 0.0f || elevation <= 0.0f) {
            return 0.0f;
        }

        // E.g. elevation 8 with density 2 gives log1p(4) ≈ 1.609, so (4.5 × 1.609 + 2) / 100 ≈
        // 0.092; any positive elevation yields more than 0.02.
        float alpha = (4.5f * (float) Math.log1p(elevation / density) + 2.0f) / 100.0f;
        return Math.min(alpha, 1.0f);
    }

    public int blendOverlay(int color, float elevation) {
        float alpha = calculateOverlayAlpha(elevation);
        // The input's alpha is saved and restored at the end, so blending works on the opaque
        // color and the result keeps the original transparency.
        int colorAlpha = Color.alpha(color);
        color = ColorUtils.setAlphaComponent(color, 255);
        color = ThemeColors.blendColors(color, this.overlayColor, alpha);

        if (alpha > 0 && this.surfaceColor != 0) {
            color = ThemeColors.compositeColors(color, ColorUtils.setAlphaComponent(this.surfaceColor, TINT_ALPHA));
        }
        return ColorUtils.setAlphaComponent(color, colorAlpha);
    }

    public int applyOverlay(int color, float elevation) {
        return enabled && isOpaqueBackground(color) ? blendOverlay(color, elevation) : color;
    }

    public boolean isEnabled()  {
        return enabled;
    }
}
