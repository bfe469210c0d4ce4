/*
 * Fills a height-system list preference with choices read from the survey data before the list
 * dialog is built. Labels and ids come from SurveyManager.loadHeightSystems, and only when local
 * projects exist. On any failure both lists are emptied and a warning is logged.
 */
package app.settings;

import android.os.Bundle;
import android.util.Log;

import androidx.preference.DialogPreference;

import app.spinner.SpinnerItem;
import app.survey.SurveyManager;

import de.garverex.android.map.ui.plugins.preferences.SurveyHeightSystemPreference;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog fragment for selecting the survey height system.
 */
public class HeightSystemDialogFragment extends androidx.preference.ListPreferenceDialogFragmentCompat {

    /**
     * Set in onCreate when the dialog's preference has this type; the entries are written onto it.
     */
    private SurveyHeightSystemPreference heightSystemPreference;

    /**
     * "key" is the argument name the base class reads when getPreference() looks up the
     * preference.
     */
    public static HeightSystemDialogFragment newInstance(final String key) {
        final HeightSystemDialogFragment fragment = new HeightSystemDialogFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("key", key);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        // get preference to edit
        final DialogPreference preference = getPreference();

        // initialize from the given preference
        if (preference instanceof SurveyHeightSystemPreference) {
            heightSystemPreference = (SurveyHeightSystemPreference) preference;
        }

        final List<String> labels = new ArrayList<>();
        final List<String> itemIds = new ArrayList<>();

        try {

            final SurveyManager surveyManager = new SurveyManager();

            // Without local projects both lists stay empty, so the dialog offers no choices.
            if (surveyManager.hasLocalProjects(getContext())) {
                for (final SpinnerItem spinnerItem : SurveyManager.loadHeightSystems(getContext())) {

                    // Items without an id are skipped in both lists, so labels and ids keep the
                    // same index: the label at position 2 pairs with the id at position 2.
                    if (spinnerItem.getItemId() != null) {
                        labels.add(spinnerItem.getLabel());
                        // The id is turned into text by concatenation, since entry values are
                        // strings.
                        itemIds.add("" + spinnerItem.getItemId());
                    }
                }
            }

            heightSystemPreference.setEntries(labels.toArray(new String[]{}));

            heightSystemPreference.setEntryValues(itemIds.toArray(new String[]{}));

        } catch (final Throwable t) {

            Log.w("SurveyHeightSystem", "Error reading height systems from DB", t);

            heightSystemPreference.setEntries(new String[]{});

            heightSystemPreference.setEntryValues(new String[]{});
        }

        // Called last so the base class reads the entries just set on the preference.
        super.onCreate(savedInstanceState);
    }
}
