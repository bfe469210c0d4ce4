/*
 * Holds a location request time as an int preference and shows it in the summary. setRequestTime
 * stores both the field and the persisted int. getSummary reads the field and switches to
 * different text for zero or negative values. The dialog layout is whatever the base class or XML
 * supplies.
 */
package de.garverex.android.map.ui.plugins.preferences;

import de.garverex.android.map.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class LocationRequestTimePreference extends DialogPreference {

  private int requestTime;

  public LocationRequestTimePreference(Context context, AttributeSet attrs, int defStyle, int defStyleAttr) {
    super(context, attrs, defStyle, defStyleAttr);
  }

  public LocationRequestTimePreference(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public LocationRequestTimePreference(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.settings_basicSettings_style);
  }

  public LocationRequestTimePreference(Context context) {
    this(context, null);
  }

  @Override
  public CharSequence getSummary() {
    // Values of 0 or below pick the silent wording. For example, 0 gives
    // summary_MinimumTime_silent, while 30 gives summary_MinimumTime filled with 30.
    return getContext().getString(requestTime <= 0 ? R.string.summary_MinimumTime_silent : R.string.summary_MinimumTime,
        requestTime);
  }

  @Override
  protected void notifyChanged() {
    super.notifyChanged();
  }

  public int getRequestTime() {
    return requestTime;
  }

  public void setRequestTime(int requestTime) {
    this.requestTime = requestTime;
    persistInt(requestTime);
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    // Defaults to 0, which the summary treats as the silent case.
    return a.getInt(index, 0);
  }

  @Override
  protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    // The stored int comes first, with the field as fallback; otherwise defaultValue must be a
    // non-null Integer.
    setRequestTime(restoreValue ? getPersistedInt(requestTime) : (Integer) defaultValue);
  }

}
