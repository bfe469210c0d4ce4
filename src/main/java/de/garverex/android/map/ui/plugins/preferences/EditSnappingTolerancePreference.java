/*
 * Stores a snapping tolerance as an int preference with its own dialog layout, defaulting to 13. A
 * value of another type may sit under the same key, so the constructor probes the stored value and
 * removes it when its type is wrong. That leaves a clean slot for the later getPersistedInt in
 * onSetInitialValue. setTolerance keeps the field and the stored int in step.
 */
package de.garverex.android.map.ui.plugins.preferences;

import de.garverex.android.map.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;

public class EditSnappingTolerancePreference extends EditTextPreference {

  private final int layoutId         = R.layout.edit_snapping_tolerance_preference;
  /**
   * In-memory copy of the stored int; it is 0 until onSetInitialValue runs.
   */
  private int       tolerance;
  /**
   * Default value
   */
  private final int defaultTolerance = 13;

  public EditSnappingTolerancePreference(Context context, AttributeSet attrs, int defStyle, int defStyleAttr) {
    super(context, attrs, defStyle, defStyleAttr);

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    // drop a stored value that is not an int
    try {
      // Only the type check matters here and the returned number is discarded: getInt throws
      // ClassCastException when the key holds, for example, a String.
      prefs.getInt(getKey(), defStyle);
    } catch (ClassCastException e) {
      SharedPreferences.Editor edit = prefs.edit();
      edit.remove(getKey());
      // apply updates the in-memory preference map at once, so the removal is visible to the reads
      // that follow during attach, even before the disk write finishes.
      edit.apply();
    }
  }

  public EditSnappingTolerancePreference(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public EditSnappingTolerancePreference(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.settings_driveSettings_style);
  }

  public EditSnappingTolerancePreference(Context context) {
    this(context, null);
  }

  @Override
  public int getDialogLayoutResource() {
    return layoutId;
  }

  public int getTolerance() {
    return tolerance;
  }

  public void setTolerance(int tolerance) {
    this.tolerance = tolerance;
    persistInt(tolerance);
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    // 13 is used when the default-value attribute holds no int.
    int defaultPreferenceValue = a.getInt(index, defaultTolerance);
    return defaultPreferenceValue;
  }

  @Override
  protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    // On restore the stored int wins, with the field as fallback; otherwise defaultValue must be a
    // non-null Integer.
    setTolerance(restoreValue ? getPersistedInt(tolerance) : (Integer) defaultValue);
  }

}
