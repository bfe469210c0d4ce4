/*
 * Stores a storage path as this preference's own string, but its summary shows a different source:
 * getSummary asks StorageSettings for the basic directory each time. setStoragePath keeps the
 * field and the persisted string together. onSetInitialValue fills them from storage or from the
 * XML default.
 */
package de.garverex.android.map.ui.plugins.preferences;

import de.garverex.android.map.R;

import app.renbenor.StorageSettings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class TilesOfflineStoragePreference extends DialogPreference {

  private String storagePath;

  public TilesOfflineStoragePreference(Context context, AttributeSet attrs, int defStyle, int defStyleAttr) {
    super(context, attrs, defStyle, defStyleAttr);
  }

  public TilesOfflineStoragePreference(Context context, AttributeSet attrs, int defStyleAttr) {
    // Passes defStyleAttr twice, so it also reaches the base constructor as defStyleRes.
    this(context, attrs, defStyleAttr, defStyleAttr);
  }

  public TilesOfflineStoragePreference(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.settings_basicSettings_style);
  }

  public TilesOfflineStoragePreference(Context context) {
    this(context, null);
  }

  @Override
  public CharSequence getSummary() {
    String basicDir = StorageSettings.getBasicDir(getContext());
    // Falls back to the no_changes text when StorageSettings returns null.
    return ((basicDir != null) ? basicDir : getContext().getString(R.string.no_changes));
  }

  @Override
  public int getDialogLayoutResource() {
    // Returns the base-class value unchanged, so the layout comes from XML attributes or the base
    // default.
    return super.getDialogLayoutResource();
  }

  public String getStoragePath() {
    return storagePath;
  }

  public void setStoragePath(String storagePath) {
    this.storagePath = storagePath;
    persistString(storagePath);
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    return a.getString(index);
  }

  @Override
  protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    // The stored string comes first, with the field as fallback; otherwise the XML default is
    // used, which may be null.
    setStoragePath(restoreValue ? getPersistedString(storagePath) : (String) defaultValue);
  }

}
