/*
 * The constructor wraps the context in a Material theme overlay, applies any buttonTint attribute
 * and stores the useMaterialThemeColors attribute. The theme tint is applied only later, in
 * onAttachedToWindow, and only when no tint list is set yet, so an explicit buttonTint takes
 * precedence. The theme tint list is built on first use from three theme colors and cached in a
 * field.
 */
package app.widget;

import com.google.android.material.resources.MaterialResources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.internal.ThemeEnforcement;

import com.google.android.material.R;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;
import app.theme.ThemeColors;

/**
 * A check box that can tint its button either from the styleable attribute or with
 * colors derived from the current theme.
 */
public class MaterialThemeCheckBox extends AppCompatCheckBox {

    /**
     * Default style used when neither attrs nor the theme's checkboxStyle supply a value.
     */
    private static final int DEF_STYLE_RES = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;
    private boolean useMaterialThemeColors;
    /**
     * Assigned only in getMaterialThemeColorsTintList while null, so it is built once per view and
     * later theme changes do not reach it.
     */
    private ColorStateList materialThemeColorsTintList;

    /**
     * ColorStateList picks the first matching row, and a negated attribute requires that state to
     * be absent; rows pair in order with the four colors in getMaterialThemeColorsTintList.
     */
    private static final int[][] TINT_STATES =
            new int[][] {
                {android.R.attr.state_enabled, android.R.attr.state_checked},
                {android.R.attr.state_enabled, -android.R.attr.state_checked},
                {-android.R.attr.state_enabled, android.R.attr.state_checked},
                {-android.R.attr.state_enabled, -android.R.attr.state_checked}
            };

    public MaterialThemeCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.checkboxStyle);
    }

    public MaterialThemeCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(
                MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, DEF_STYLE_RES),
                attrs,
                defStyleAttr);
        // Uses the wrapped context from super, so the attributes are read with the overlay
        // applied.
        context = getContext();
        TypedArray array =
                ThemeEnforcement.obtainStyledAttributes(
                        context, attrs, R.styleable.MaterialCheckBox, defStyleAttr, DEF_STYLE_RES);
        if (array.hasValue(R.styleable.MaterialCheckBox_buttonTint)) {
            // Bind the button tint list from the styleable attribute.
            CompoundButtonCompat.setButtonTintList(
                    this, MaterialResources.getColorStateList(context, array, R.styleable.MaterialCheckBox_buttonTint));
        }
        useMaterialThemeColors = array.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors, false);
        // The TypedArray must be recycled after use so the framework can reuse it.
        array.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        if (materialThemeColorsTintList == null) {
            int colorControlNormal = ThemeColors.getColorFromViewAttr(this, R.attr.colorControlNormal);
            int colorControlActivated = ThemeColors.getColorFromViewAttr(this, R.attr.colorControlActivated);
            int colorSurface = ThemeColors.getColorFromViewAttr(this, R.attr.colorSurface);

            // Row colors: enabled and checked uses colorControlActivated at 1.0, enabled and
            // unchecked colorControlNormal at 0.54, and both disabled rows colorControlActivated
            // at 0.38, each passed with colorSurface to blendColors.
            ColorStateList tintList =
                    new ColorStateList(
                            TINT_STATES,
                            new int[] {
                                ThemeColors.blendColors(colorSurface, colorControlActivated, 1.0f),
                                ThemeColors.blendColors(colorSurface, colorControlNormal, 0.54f),
                                ThemeColors.blendColors(colorSurface, colorControlActivated, 0.38f),
                                ThemeColors.blendColors(colorSurface, colorControlActivated, 0.38f)
                            });
            materialThemeColorsTintList = tintList;
        }
        return materialThemeColorsTintList;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The null check keeps a tint already set from buttonTint or by code.
        if (useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    /**
     * Sets whether the button tint is derived from the theme colors.
     *
     * @param useMaterialThemeColors {@code true} to use the theme colors, {@code false} to clear the tint
     */
    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        // Passing true replaces any existing tint, including one from the buttonTint attribute.
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
        } else {
            CompoundButtonCompat.setButtonTintList(this, null);
        }
    }
}
