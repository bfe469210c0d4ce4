/*
 * Checks how the accuracy dialog on the "MORE" screen parses what the user types and what it
 * stores. The helper opens the dialog, types text, confirms and reads the stored float back from
 * the default shared preferences. The test runs a sequence in which each entry sees the value left
 * by the one before, so the failed input can be shown to leave the previous number in place.
 */
package de.garverex.android.map.ui.plugins.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.settings.EditStandardDeviationDialogFragment;
import app.settings.SettingsFragment;
import de.garverex.android.map.R;

/** The accuracy dialog of the more screen under Robolectric's en_US locale. */
@RunWith(RobolectricTestRunner.class)
public class StandardDeviationTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each call opens a new dialog from the preference, so one activity can take several entries
     * in turn.
     */
    private float enter(SettingsActivity activity, SettingsFragment more, String text) {
        SettingsScreens.click(more, context.getString(R.string.pref_accuracy));
        DialogFragment dialog = SettingsScreens.dialog(activity);
        // The class is compared exactly, so a subclass of EditStandardDeviationDialogFragment
        // would fail this check.
        assertEquals(EditStandardDeviationDialogFragment.class, dialog.getClass());
        EditText edit = dialog.getDialog().findViewById(android.R.id.edit);
        edit.setText(text);
        SettingsScreens.ok(dialog);
        // The default of -1 shows up in a failed assertion if nothing was stored at all.
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat(context.getString(R.string.pref_accuracy), -1f);
    }

    @Test
    public void dotDecimalParsesInEnglishLocale() {
        SettingsActivity activity = SettingsScreens.openFromStart();
        SettingsFragment more = SettingsScreens.more(activity);

        assertEquals(3.5f, enter(activity, more, "3.5"), 1e-6);
        // Empty input stores 3.0 rather than keeping the previous 3.5.
        assertEquals(3.0f, enter(activity, more, ""), 1e-6);
        // A comma decimal is accepted as well, even though the locale is en_US.
        assertEquals(1.25f, enter(activity, more, "1,25"), 1e-6);

        // not a number: an error dialog, the stored value stays
        assertEquals(1.25f, enter(activity, more, "x"), 1e-6);
        // The error is a framework android.app.AlertDialog, which ShadowAlertDialog records,
        // unlike the androidx dialogs handled in SettingsScreens.
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(error);
        assertEquals(context.getString(R.string.invalidvalue), org.robolectric.Shadows.shadowOf(error).getMessage().toString());
    }
}
