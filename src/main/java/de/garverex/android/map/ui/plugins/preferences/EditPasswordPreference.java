/*
 * Keeps a password string as this preference's persisted value and offers a fixed mask for
 * display. setPassword updates the field and writes the string under the preference key.
 * onSetInitialValue feeds it either the stored string or the XML default, so getPassword reflects
 * storage after attach.
 */
package de.garverex.android.map.ui.plugins.preferences;

import de.garverex.android.map.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

public class EditPasswordPreference extends EditTextPreference {

  private String       password;
  /**
   * Constant text shown in place of the real value; its length does not depend on the password.
   */
  private final String maskText = "***";

  public EditPasswordPreference(Context context, AttributeSet attrs, int defStyle, int defStyleAttr) {
    super(context, attrs, defStyle, defStyleAttr);
  }

  public EditPasswordPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public EditPasswordPreference(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.settings_driveSettings_style);
  }

  public EditPasswordPreference(Context context) {
    this(context, null);
  }

  public String getPassword() {
    return password;
  }

  public String getMask() {
    return maskText;
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    // May be null when the XML gives no default string.
    return a.getString(index);
  }

  public void setPassword(String password) {
    this.password = password;
    persistString(password);
  }

  @Override
  protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    // The stored string comes first, with the field as fallback; otherwise the XML default is
    // used.
    setPassword(restoreValue ? getPersistedString(password) : (String) defaultValue);
  }

}
