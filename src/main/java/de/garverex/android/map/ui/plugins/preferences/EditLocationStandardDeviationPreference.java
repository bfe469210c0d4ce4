/*
 * Holds a standard-deviation threshold as a float preference with its own dialog layout. The value
 * lives in the deviation field and is written through persistFloat whenever setDeviation runs,
 * either from onSetInitialValue at attach time or from other callers. getTitle reads that field,
 * so the title shows the current number as two-decimal text.
 */
package de.garverex.android.map.ui.plugins.preferences;

import de.garverex.android.map.R;

import app.util.ScaleUtil;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

public class EditLocationStandardDeviationPreference extends EditTextPreference {

  private final int layoutId = R.layout.edit_location_standard_deviation_preference;
  /**
   * Cached copy of the persisted float; it is 0 until onSetInitialValue runs.
   */
  private float     deviation;

  public EditLocationStandardDeviationPreference(Context context, AttributeSet attrs, int defStyle, int defStyleAttr) {
    super(context, attrs, defStyle, defStyleAttr);
  }

  public EditLocationStandardDeviationPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public EditLocationStandardDeviationPreference(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.settings_driveSettings_style);
  }

  public EditLocationStandardDeviationPreference(Context context) {
    this(context, null);
  }

  /**
   * The title, not the summary, carries the value: the summary_locationDeviation text is filled
   * with formatDeviation's result each time the title is read.
   */
  @Override
  public CharSequence getTitle() {
    return getContext().getString(R.string.summary_locationDeviation, formatDeviation());
  }

  @Override
  public int getDialogLayoutResource() {
    return layoutId;
  }

  public String formatDeviation() {
    // Two decimal places, for example 3.0f is shown as "3.00" before locale handling in
    // ScaleUtil.
    return ScaleUtil.formatDecimal(deviation, 2);
  }

  public void setDeviation(float deviationThreshold) {
    this.deviation = deviationThreshold;
    persistFloat(deviationThreshold);
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    // 3.0f is used when the default-value attribute yields no float.
    return a.getFloat(index, 3.0f);
  }

  @Override
  protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    // On restore the stored float is read, with the current field as fallback; otherwise
    // defaultValue must be a non-null Float as produced by onGetDefaultValue.
    setDeviation(restoreValue ? getPersistedFloat(deviation) : (Float) defaultValue);
  }

}
