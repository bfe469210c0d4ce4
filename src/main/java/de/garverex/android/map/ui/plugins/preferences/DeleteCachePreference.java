/*
 * Declares a dialog preference whose dialog body is inflated from a fixed layout. It keeps no
 * value of its own and adds nothing beyond the layout and the default style.
 */
package de.garverex.android.map.ui.plugins.preferences;

import de.garverex.android.map.R;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class DeleteCachePreference extends DialogPreference {

  private int layoutId = R.layout.delete_cache_preference;

  public DeleteCachePreference(Context context, AttributeSet attrs, int defStyle, int defStyleAttr) {
    super(context, attrs, defStyle, defStyleAttr);
  }

  public DeleteCachePreference(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  /**
   * XML inflation uses this two-argument form, which takes its default style from the
   * basic-settings theme attribute. The shorter forms chain down to it, and the four-argument
   * constructor receives defStyleRes 0.
   */
  public DeleteCachePreference(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.settings_basicSettings_style);
  }

  public DeleteCachePreference(Context context) {
    this(context, null);
  }

  @Override
  public int getDialogLayoutResource() {
    return layoutId;
  }

}
