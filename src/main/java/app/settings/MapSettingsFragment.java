/*
 * Shows the map settings screen and keeps the summaries of its list preferences showing the chosen
 * entry. The fragment listens to the shared preferences from onCreate to onDestroy, so a change to
 * any key on this screen refreshes that preference's summary. The tiles provider summary is set
 * once, when the preferences are loaded. Clicks on the standard deviation and height system
 * preferences open custom dialog fragments, and other preferences use the base class dialogs.
 */
package app.settings;

import de.garverex.android.map.R;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;

import de.garverex.android.map.ui.plugins.preferences.EditLocationStandardDeviationPreference;
import de.garverex.android.map.ui.plugins.preferences.SurveyHeightSystemPreference;

public class MapSettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Paired with unregistering in onDestroy, so changes made after the fragment is destroyed
        // no longer reach it.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        this.setPreferencesFromResource(R.xml.map_preferences, rootKey);

        // The key comes from a string resource, so this works only while that string matches a key
        // in map_preferences.
        final ListPreference tilesProviderPreference = (ListPreference) findPreference(getString(2131887103));
        updateSummary(tilesProviderPreference, "");
    }

    /**
     * Called when a preference in the tree rooted at this PreferenceFragmentCompat
     * is clicked.
     *
     * @param preference The Preference object requesting the dialog.
     */
    @Override
    public void onDisplayPreferenceDialog(final Preference preference) {

        PreferenceDialogFragmentCompat dialogFragment = null;

        if (preference instanceof EditLocationStandardDeviationPreference) {
            dialogFragment = EditStandardDeviationDialogFragment.newInstance(preference.getKey());
        } else if (preference instanceof SurveyHeightSystemPreference) {
            dialogFragment = HeightSystemDialogFragment.newInstance(preference.getKey());
        }

        // If it was one of our custom Preferences, show its dialog...
        if (dialogFragment != null) {
            // The target fragment links the dialog back to this fragment, from which the dialog
            // base class finds its preference by key.
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(
                    getParentFragmentManager(),
                    "android.support.v7.preference.PreferenceFragment.DIALOG");
        }
        // Could not be handled here. Try with the super method.
        else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {

        Preference p = findPreference(key);

        // A key that is not on this screen has no preference, so the change is ignored.
        if (p == null) {
            return;
        }
        if (p instanceof ListPreference) {
            updateSummary(p, "");
        }
    }
    
    /**
     * For a list preference the summary becomes the label of the current value, or null when the
     * value matches no entry; any other preference gets the text passed as key, which every caller
     * here passes as an empty string.
     */
    private void updateSummary(final Preference p, final String key) {

        if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;
            p.setSummary(listPref.getEntry());
        } else {
            p.setSummary(key);
        }
    }
}
