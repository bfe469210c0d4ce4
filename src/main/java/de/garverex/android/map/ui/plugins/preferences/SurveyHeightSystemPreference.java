/*
 * Plain list preference whose only change is its default style: the two-argument constructor used
 * from XML applies the basic-settings theme attribute, and the shorter forms chain to it.
 */
package de.garverex.android.map.ui.plugins.preferences;

import de.garverex.android.map.R;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

public class SurveyHeightSystemPreference extends ListPreference {

  public SurveyHeightSystemPreference(Context context, AttributeSet attrs, int defStyle, int defStyleAttr) {
    super(context, attrs, defStyle, defStyleAttr);
  }

  public SurveyHeightSystemPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public SurveyHeightSystemPreference(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.settings_basicSettings_style);
  }

  public SurveyHeightSystemPreference(Context context) {
    this(context, null);
  }
}
