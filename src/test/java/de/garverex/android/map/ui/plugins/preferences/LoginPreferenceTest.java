/*
 * Robolectric test that logs in from the settings main screen. With stored credentials removed, it
 * fills the login dialog opened by the user key, confirms it and waits until the dialog closes. It
 * then checks that ConnectionManager reports a session, the user name is stored as typed and the
 * password is stored encrypted.
 */
package de.garverex.android.map.ui.plugins.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.settings.LoginDialogFragment;
import app.util.ConnectionManager;
import app.util.LegacyDesCipher;
import de.garverex.android.map.R;
import stubs.webgis.WebGisTest;

@RunWith(RobolectricTestRunner.class)
public class LoginPreferenceTest extends WebGisTest {

    @Test
    public void loginFromSettingsLogsInAndCloses() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Removes earlier credentials so the values checked at the end can only come from this
        // login.
        prefs.edit().remove("de.riwa.con_user_key").remove("de.riwa.con_pwd_key").commit();
        SettingsActivity activity = SettingsScreens.openFromStart();
        SettingsScreens.click(SettingsScreens.main(activity), "de.riwa.con_user_key");
        DialogFragment dialog = SettingsScreens.dialog(activity);
        assertTrue(dialog instanceof LoginDialogFragment);

        ((TextView) dialog.getDialog().findViewById(R.id.username)).setText("demo");
        ((TextView) dialog.getDialog().findViewById(R.id.login_secret)).setText("geheim");
        // Holds the Dialog itself so its showing state can still be read once the fragment has
        // dismissed it.
        android.app.Dialog shown = dialog.getDialog();
        SettingsScreens.press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Login finishes asynchronously, so the test polls until the dialog has closed.
        SettingsScreens.waitFor(() -> !shown.isShowing());

        assertTrue(!shown.isShowing());
        assertTrue(ConnectionManager.getInstance().isLoggedIn());
        assertEquals("demo", prefs.getString("de.riwa.con_user_key", null));
        assertEquals("geheim", new LegacyDesCipher().decrypt(prefs.getString("de.riwa.con_pwd_key", null)));
    }
}
