/*
 * Shows the application settings and opens the custom dialog fragments for its own preference
 * types. newInstance stores a nested key, and only key 1 loads the main settings resource and runs
 * setupPreferences. That method links the sync mode to the nutcracker and location time
 * preferences and may add photo settings. The fragment listens for shared preference changes from
 * onCreate to onDestroy to keep list summaries current, and onResume reloads the sync mode choices
 * to match easy mode.
 */
package app.settings;

import de.garverex.android.map.R;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.survey.SurveyManager;
import de.garverex.android.map.ui.plugins.preferences.DeleteCachePreference;
import de.garverex.android.map.ui.plugins.preferences.EditLocationStandardDeviationPreference;
import de.garverex.android.map.ui.plugins.preferences.EditPasswordPreference;
import de.garverex.android.map.ui.plugins.preferences.LocationRequestTimeDialog;
import de.garverex.android.map.ui.plugins.preferences.LocationRequestTimePreference;
import de.garverex.android.map.ui.plugins.preferences.SurveyHeightSystemPreference;
import de.garverex.android.map.ui.plugins.preferences.TilesOfflineLoadOptionsPreference;
import de.garverex.android.map.ui.plugins.preferences.TilesOfflineStoragePreference;

/**
 * Fragment showing the application settings.
 */
public class SettingsFragment extends androidx.preference.PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Sets a preference summary: list preferences show their current entry,
     * other preferences the given value.
     */
    private void updatePreferenceSummary(Preference preference, String value) {
    	
        // For a list preference the value argument is ignored and replaced by the entry currently
        // shown.
        if (preference instanceof ListPreference) {
        	
            ListPreference listPreference = (ListPreference) preference;
            
            value = String.valueOf(listPreference.getEntry());
            preference.setSummary(value);
            
        } else {
        	
            preference.setSummary(value);
        }
    }

	
	private void setupListPreferences() {

        // Easy mode is read on every resume, so changing it elsewhere changes the offered sync
        // modes the next time this screen appears.
        boolean easyModeEnabled = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(getString(R.string.pref_key_easy_mode), false);

		ListPreference listPreference = (ListPreference) findPreference(getString(R.string.pref_sync_mode_key));
        listPreference.setEntries(getResources().getStringArray(easyModeEnabled ? R.array.pref_sync_mode_list_titles_easy_mode : R.array.pref_sync_mode_list_titles));
        listPreference.setEntryValues(getResources().getStringArray(easyModeEnabled ? R.array.pref_sync_mode_list_values_easy_mode : R.array.pref_sync_mode_list_values));
		listPreference.setDefaultValue(getString(R.string.pref_sync_mode_manual));
	}
    
	/**
	 * Any key other than 1 gives an empty screen, because onCreatePreferences loads nothing for
	 * it.
	 */
	public static SettingsFragment newInstance(int key) {
		SettingsFragment sf = new SettingsFragment();
		Bundle args = new Bundle();
		args.putInt("NESTED_KEY", key);
		sf.setArguments(args);
		return sf;
	}
	
	private void setupPreferences() {

        final SurveyHeightSystemPreference pref = (SurveyHeightSystemPreference)findPreference(getString(R.string.pref_survey_height_system));

        SurveyManager mgr = new SurveyManager();
        boolean hasSurveys = false;
        try {
            // Any failure, not only a database error, is treated as having no local projects,
            // which disables the height system preference and shows the no-project summary.
            hasSurveys = mgr.hasLocalProjects(getContext());
        } catch (Throwable t) {
            Log.w("SurveyHeightSystem", "Error reading height systems from DB", t);
        }

        pref.setEnabled(hasSurveys);
        if (!hasSurveys) {
            pref.setSummary(getString(R.string.pref_is_no_project_synced));
        }

        // sync
        final ListPreference listPreference = (ListPreference) findPreference(getString(R.string.pref_sync_mode_key));
        // The empty value is ignored because this is a list preference; the summary shows the
        // selected entry.
        updatePreferenceSummary(listPreference, "");

        final CheckBoxPreference nutcrackerPref = (CheckBoxPreference) findPreference(getString(R.string.pref_use_nutcracker_key));
        final LocationRequestTimePreference locationTimePref = (LocationRequestTimePreference) findPreference(getString(R.string.pref_sync_location_time_key));

        final String manualValue = getString(R.string.pref_sync_mode_manual);
        // Sets the starting state: in manual mode the nutcracker checkbox is unchecked and
        // disabled, and otherwise the location time preference is disabled.
        if(manualValue.equals(listPreference.getValue())) {

            nutcrackerPref.setEnabled(false);
            nutcrackerPref.setChecked(false);

        } else {

            locationTimePref.setEnabled(false);

        }

        listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object o) {

                final LocationRequestTimePreference ltp = (LocationRequestTimePreference) findPreference(getString(R.string.pref_sync_location_time_key));
                final CheckBoxPreference cbp = (CheckBoxPreference) findPreference(getString(R.string.pref_use_nutcracker_key));

                // Manual mode sets the request time to 0, enables it and clears the checkbox. Any
                // other mode sets the time to 1, disables it and checks the checkbox.
                if (getString(R.string.pref_sync_mode_manual).equals(o.toString())) {
                    ltp.setRequestTime(0);
                    ltp.setEnabled(true);
                    cbp.setChecked(false);
                } else {
                    ltp.setRequestTime(1);
                    ltp.setEnabled(false);
                    cbp.setChecked(true);
                }

                SettingsFragment.this.updatePreferenceSummary(ltp, "");

                // The checkbox stays editable only in auto mode; in every other mode it keeps the
                // checked state set just above but cannot be changed.
                if (getString(R.string.pref_sync_mode_auto).equals(o.toString())) {
                    cbp.setEnabled(true);
                } else {
                    cbp.setEnabled(false);
                }

				// Returning true lets the new mode be stored.
				return true;
			}
		});
        // The photo settings resource is added only when photos exist, and the image size default
        // is set after it has been added.
        if (mgr.hasPhotos(requireContext())) {
		    addPreferencesFromResource(R.xml.pref_visible);

            // image size
            final ListPreference p = (ListPreference) findPreference(getString(R.string.pref_photo_properties_key));
		    if(p != null ) {
                p.setDefaultValue(getString(R.string.pref_photo_size_default));
            }
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and removed in onDestroy, so the listener lives exactly as long as the
		// fragment.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();		
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setupListPreferences();
	}
	
	@Override
	public void onDisplayPreferenceDialog(Preference preference) {

        androidx.preference.PreferenceDialogFragmentCompat dialogFragment = null;
		// Try if the preference is one of our custom Preferences
		if (preference instanceof TilesOfflineStoragePreference) {
			dialogFragment = TilesStorageDialogFragment.newInstance(preference.getKey());
		}  else if (preference instanceof TilesOfflineLoadOptionsPreference) {
			dialogFragment = TilesLoadOptionsDialogFragment.newInstance(preference.getKey());
		}  else if (preference instanceof LocationRequestTimePreference) {
			dialogFragment = LocationRequestTimeDialog.newInstance(preference.getKey());
		}  else if (preference instanceof EditLocationStandardDeviationPreference) {
			dialogFragment = EditStandardDeviationDialogFragment.newInstance(preference.getKey());
		}  else if (preference instanceof SurveyHeightSystemPreference) {
			dialogFragment = HeightSystemDialogFragment.newInstance(preference.getKey());
		}  else if (preference instanceof EditPasswordPreference) {
			dialogFragment = EditPasswordDialogFragment.newInstance(preference.getKey());
		}  else if (preference instanceof DeleteCachePreference) {
			dialogFragment = DeleteCacheDialogFragment.newInstance(preference.getKey());
		}

		// Preference types not matched above fall through to the base class, which handles the
		// standard dialog preferences.
		if (dialogFragment != null) {
			// The target fragment is where the dialog fragment finds its preference, using the key
			// in its arguments.
			dialogFragment.setTargetFragment(this, 0);
			dialogFragment.show(getParentFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
		} else {
			// Could not be handled here. Try with the super method.
			super.onDisplayPreferenceDialog(preference);
		}
	}

	@Override
	public void onCreatePreferences(Bundle bundle, String s) {
		Bundle args = getArguments();
		int key = args.getInt("NESTED_KEY");		
		if (key == 1) {
			setPreferencesFromResource(R.xml.application_settings, s);
			setupPreferences();
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Changes to the photo size key are skipped, so its summary is not rewritten here.
        if (key.equals(getString(R.string.pref_photo_properties_key))) return;

		// Only list preferences found on this screen get a new summary; other keys pass without
		// effect.
		Preference preference = findPreference(key);

		// Update summary
		if (null != preference && preference instanceof ListPreference) {			
			updatePreferenceSummary(preference, "");		
		}
	}	

}
