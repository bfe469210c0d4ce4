/*
 * Holds a required accuracy threshold as a float preference with its own dialog layout.
 * setThreshold updates the field and persists the float, and onSetInitialValue feeds it the stored
 * value or the XML default of 1.0. getSummary reads the field on each call and switches to silent
 * wording for zero or negative thresholds. formatThreshold offers the same value as two-decimal
 * text.
 */
package de.garverex.android.map.ui.plugins.preferences;

import de.garverex.android.map.R;
import app.util.ScaleUtil;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * Dialog preference holding the required teltanex accuracy as a float.
 */
public class TeltanexAccuracyThresholdPreference extends DialogPreference {

  private final int layoutId = R.layout.teltanex_accuracy_threshold_preference;
  private float     threshold;

  public TeltanexAccuracyThresholdPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  public TeltanexAccuracyThresholdPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public TeltanexAccuracyThresholdPreference(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.settings_basicSettings_style);
  }

  public TeltanexAccuracyThresholdPreference(Context context) {
    this(context, null);
  }

  @Override
  public CharSequence getSummary() {
    // Non-positive thresholds such as 0.0 pick the silent text. A value like 1.5 picks
    // summary_required_accuracy with the float 1.5 as its format argument, so the string resource
    // decides how many digits are shown.
    return getContext().getString(getThreshold() <= 0 ? R.string.summary_required_accuracy_silent
        : R.string.summary_required_accuracy,
        getThreshold());
  }

  @Override
  public int getDialogLayoutResource() {
    return layoutId;
  }

  public float getThreshold() {
    return threshold;
  }

  public String formatThreshold() {
    // Two decimal places are requested from ScaleUtil.
    return ScaleUtil.formatDecimal(threshold, 2);
  }

  public void setThreshold(float threshold) {
    this.threshold = threshold;
    persistFloat(threshold);
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    return a.getFloat(index, 1.0f);
  }

  @Override
  protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    // The stored float comes first, with the field as fallback; otherwise defaultValue must be a
    // non-null Float.
    setThreshold(restoreValue ? getPersistedFloat(threshold) : (Float) defaultValue);
  }

}
