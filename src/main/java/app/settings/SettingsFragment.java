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
import de.garverex.android.map.ui.plugins.preferences.LocationRequestTimeDialogFragment;
import de.garverex.android.map.ui.plugins.preferences.LocationRequestTimePreference;
import de.garverex.android.map.ui.plugins.preferences.SurveyHeightSystemPreference;
import de.garverex.android.map.ui.plugins.preferences.TilesOfflineLoadOptionsPreference;
import de.garverex.android.map.ui.plugins.preferences.TilesOfflineStoragePreference;

/**
 * Fragment showing the application settings.
 */
public class SettingsFragment extends androidx.preference.h_2 implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Sets a preference summary: list preferences show their current entry,
     * other preferences the given value.
     */
    private void updatePreferenceSummary(Preference preference, String value) {
    	
        if (preference instanceof ListPreference) {
        	
            ListPreference listPreference = (ListPreference) preference;
            
            value = listPreference.b1();
            preference.K0(value);
            
        } else {
        	
            preference.K0(value);
        }
    }

	
	private void setupListPreferences() {

        boolean easyModeEnabled = androidx.preference.k_2.b(A()).getBoolean(e0(R.string.pref_key_easy_mode), false);

		ListPreference listPreference = (ListPreference) b(e0(R.string.pref_sync_mode_key));
        listPreference.f1(Y().getStringArray(easyModeEnabled ? R.array.pref_sync_mode_list_titles_easy_mode : R.array.pref_sync_mode_list_titles));
        listPreference.g1(Y().getStringArray(easyModeEnabled ? R.array.pref_sync_mode_list_values_easy_mode : R.array.pref_sync_mode_list_values));
		listPreference.x0(e0(R.string.pref_sync_mode_manual));
	}
    
	public static SettingsFragment newInstance(int key) {
		SettingsFragment sf = new SettingsFragment();
		Bundle args = new Bundle();
		args.putInt("NESTED_KEY", key);
		sf.N1(args);
		return sf;
	}
	
	private void setupPreferences() {

        final SurveyHeightSystemPreference pref = (SurveyHeightSystemPreference)b(e0(R.string.pref_survey_height_system));

        SurveyManager mgr = new SurveyManager();
        boolean hasSurveys = false;
        try {
            hasSurveys = mgr.hasLocalProjects(A());
        } catch (Throwable t) {
            Log.w("SurveyHeightSystem", "Error reading height systems from DB", t);
        }

        pref.y0(hasSurveys);
        if (!hasSurveys) {
            updatePreferenceSummary(pref, e0(R.string.pref_is_no_project_synced));
        }

        // sync
        final ListPreference listPreference = (ListPreference) b(e0(R.string.pref_sync_mode_key));
        updatePreferenceSummary(listPreference, "");

        final CheckBoxPreference nutcrackerPref = (CheckBoxPreference) b(e0(R.string.pref_use_nutcracker_key));
        final LocationRequestTimePreference locationTimePref = (LocationRequestTimePreference) b(e0(R.string.pref_sync_location_time_key));

        final String manualValue = e0(R.string.pref_sync_mode_manual);
        if(manualValue.equals(listPreference.d1())) {

            nutcrackerPref.y0(false);
            nutcrackerPref.U0(false);

        } else {

            locationTimePref.y0(false);

        }

        listPreference.G0(new Preference.d_2() {
			@Override
			public boolean a(Preference preference, Object o) {

                final LocationRequestTimePreference ltp = (LocationRequestTimePreference) b(e0(R.string.pref_sync_location_time_key));
                final CheckBoxPreference cbp = (CheckBoxPreference) b(e0(R.string.pref_use_nutcracker_key));

                if (e0(R.string.pref_sync_mode_manual).equals(o.toString())) {
                    ltp.a1(0);
                    ltp.y0(true);
                    cbp.U0(false);
                } else {
                    ltp.a1(1);
                    ltp.y0(false);
                    cbp.U0(true);
                }

                SettingsFragment.this.updatePreferenceSummary(ltp, "");

                if (e0(R.string.pref_sync_mode_auto).equals(o.toString())) {
                    cbp.y0(true);
                } else {
                    cbp.y0(false);
                }

				return true;
			}
		});
        if (mgr.hasPhotos(H1())) {
		    e2(R.xml.pref_visible);

            // image size
            final ListPreference p = (ListPreference) b(e0(R.string.pref_photo_properties_key));
		    if(p != null ) {
                p.x0(e0(R.string.pref_photo_size_default));
            }
        }
	}
	
	@Override
	public void D0(Bundle savedInstanceState) {
		super.D0(savedInstanceState);
		i2().J().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void I0() {
		
		super.I0();		
		i2().J().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void Y0() {
		super.Y0();
		setupListPreferences();
	}
	
	@Override
	public void h(Preference preference) {

        androidx.preference.g_2 dialogFragment = null;
		// Try if the preference is one of our custom Preferences
		if (preference instanceof TilesOfflineStoragePreference) {
			dialogFragment = TilesOfflineStorageDialogFragment.newInstance(preference.y());
		}  else if (preference instanceof TilesOfflineLoadOptionsPreference) {
			dialogFragment = TilesOfflineLoadOptionsDialogFragment.newInstance(preference.y());
		}  else if (preference instanceof LocationRequestTimePreference) {
			dialogFragment = LocationRequestTimeDialogFragment.newInstance(preference.y());
		}  else if (preference instanceof EditLocationStandardDeviationPreference) {
			dialogFragment = EditStandardDeviationDialogFragment.newInstance(preference.y());
		}  else if (preference instanceof SurveyHeightSystemPreference) {
			dialogFragment = SurveyHeightSystemDialogFragment.newInstance(preference.y());
		}  else if (preference instanceof EditPasswordPreference) {
			dialogFragment = EditPasswordDialogFragment.newInstance(preference.y());
		}  else if (preference instanceof DeleteCachePreference) {
			dialogFragment = DeleteCacheDialogFragment.newInstance(preference.y());
		}

		if (dialogFragment != null) {
			dialogFragment.W1(this, 0);
			dialogFragment.r2(K(), "android.support.v7.preference.PreferenceFragment.DIALOG");
		} else {
			// Could not be handled here. Try with the super method.
			super.h(preference);
		}
	}

	@Override
	public void m2(Bundle bundle, String s) {
		Bundle args = y();
		int key = args.getInt("NESTED_KEY");		
		if (key == 1) {
			u2(R.xml.application_settings, s);
			setupPreferences();
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (key.equals(e0(R.string.pref_photo_properties_key))) return;

		Preference preference = b(key);

		// Update summary
		if (null != preference && preference instanceof ListPreference) {			
			updatePreferenceSummary(preference, "");		
		}
	}	

}
