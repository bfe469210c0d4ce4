package app.settings;

import de.garverex.android.map.R;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;

import de.garverex.android.map.ui.plugins.preferences.EditLocationStandardDeviationPreference;
import de.garverex.android.map.ui.plugins.preferences.TeltanexAccuracyThresholdPreference;

/**
 * Shows custom dialogs for the standard deviation and teltanex accuracy preferences and leaves
 * every other preference to the base class.
 */
public class DialogPreferenceFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        this.setPreferencesFromResource(R.xml.sosiview_preferences, rootKey);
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

        // Only these two preference types get a dialog from this fragment; any other type reaches
        // the super method.
        if (preference instanceof EditLocationStandardDeviationPreference) {
            dialogFragment = EditStandardDeviationDialogFragment.newInstance(preference.getKey());
        } else if (preference instanceof TeltanexAccuracyThresholdPreference) {
            dialogFragment = TeltanexAccuracyDialogFragment.newInstance(preference.getKey());
        }

        // If it was one of our custom Preferences, show its dialog...
        if (dialogFragment != null) {
            // The dialog looks up its preference through this target fragment, so it must be set
            // before the dialog is shown.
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
}
