/*
 * Holds a fraction as a float preference with its own dialog layout, defaulting to 0.5. Within
 * this class, setFraction is the only write path: it sets the field and persists the float.
 * onSetInitialValue calls it with either the stored value or the XML default.
 */
package de.garverex.android.map.ui.plugins.preferences;

import de.garverex.android.map.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class TilesOfflineLoadOptionsPreference extends DialogPreference {

  private final int layoutId = R.layout.tiles_offline_load_options_preference;
  /**
   * Cached persisted value; it is 0 until onSetInitialValue runs.
   */
  private float     fraction;

  public TilesOfflineLoadOptionsPreference(Context context, AttributeSet attrs, int defStyle, int defStyleAttr) {
    super(context, attrs, defStyle, defStyleAttr);
  }

  public TilesOfflineLoadOptionsPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public TilesOfflineLoadOptionsPreference(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.settings_basicSettings_style);
  }

  public TilesOfflineLoadOptionsPreference(Context context) {
    this(context, null);
  }

  @Override
  public int getDialogLayoutResource() {
    return layoutId;
  }

  public float getFraction(){
    return fraction;
  }
  
  public void setFraction(float fraction){
    this.fraction = fraction;
    persistFloat(fraction);
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    // 0.5f is used when the default-value attribute holds no float.
    return a.getFloat(index, 0.5f);
  }

  @Override
  protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    // On restore, the field (0 unless set earlier) serves only as the fallback for a missing
    // stored float.
    setFraction(restoreValue ? getPersistedFloat(fraction) : (Float) defaultValue);
  }


}
