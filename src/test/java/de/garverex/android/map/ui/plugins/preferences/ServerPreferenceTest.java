/*
 * Adds a server through the settings UI and checks that it becomes the app's server. The test
 * opens the settings the way the start screen does, opens the server preference dialog, and fills
 * and confirms the nested edit dialog. It then confirms the outer dialog and reads the result back
 * through ConnectionManager.
 */
package de.garverex.android.map.ui.plugins.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.settings.ServerDialogFragment;
import app.util.ConnectionManager;
import de.garverex.android.map.R;
import de.garverex.android.map.ui.ServerEditDialog;

@RunWith(RobolectricTestRunner.class)
public class ServerPreferenceTest {

    @Test
    public void addAndSelectServerSetsServerUrl() {
        Context context = RuntimeEnvironment.getApplication();
        SettingsActivity activity = SettingsScreens.openFromStart();
        SettingsScreens.click(SettingsScreens.main(activity), "de.riwa.con_server_key");
        DialogFragment dialog = SettingsScreens.dialog(activity);
        assertTrue(dialog instanceof ServerDialogFragment);

        dialog.getDialog().findViewById(R.id.server_preference_add).performClick();
        // The add click shows the edit dialog through a fragment transaction, which runs only when
        // the main looper is idled, so the lookup by tag below would find nothing without this
        // step.
        ShadowLooper.idleMainLooper();
        ServerEditDialog edit = (ServerEditDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("de.garverex.preferences.serverdialog");
        // This is the androidx AlertDialog, so its views and buttons can be reached directly once
        // the fragment has shown it.
        AlertDialog editDialog = (AlertDialog) edit.getDialog();
        ((TextView) editDialog.findViewById(R.id.server_edit_alias)).setText("Local");
        ((TextView) editDialog.findViewById(R.id.server_edit_url)).setText("http://127.0.0.1:9911");
        editDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the positive-button handler update the outer dialog's spinner before it is
        // read.
        ShadowLooper.idleMainLooper();

        // the added server is listed after the built-in entries and selected
        Spinner spinner = dialog.getDialog().findViewById(R.id.server_preference_spinner);
        assertEquals("Local", spinner.getSelectedItem());
        // The URL becomes the app's setting only after the outer dialog is confirmed; the edit
        // dialog's OK alone is not what the final assertion relies on.
        SettingsScreens.ok(dialog);

        assertEquals("http://127.0.0.1:9911", ConnectionManager.getServerUrl(context));
    }
}
