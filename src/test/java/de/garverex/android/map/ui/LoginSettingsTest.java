/*
 * Checks that logging in as a different account is refused while the local store still holds a
 * geonote made under the current account. The test creates the schema with a session for "demo",
 * logs out, inserts one note, and removes the saved password so the login button opens the dialog.
 * It then enters the other account and expects three results: a message dialog containing
 * login_geonotes, no session in ConnectionManager, and "demo" still stored as the user.
 */
package de.garverex.android.map.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import app.obrovex.ObrovexStore;
import app.util.ConnectionManager;

import de.garverex.android.map.R;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class LoginSettingsTest extends ServerScreenTest {

    @Test
    public void accountChangeWithLocalDataBlocksLogin() throws Exception {
        server.addUser("erik", "Erik", "anders");
        // The schema is created with a live session from getOrLogin. The logout right after makes
        // the later login go through the dialog.
        ObrovexStore.createSchema(context, false, APP_ID, ConnectionManager.getInstance().getOrLogin(context, -200));
        ConnectionManager.getInstance().logout();
        HashMap<String, Object> note = new HashMap<>();
        note.put("bezeichnung", "Schacht");
        new ObrovexStore().insertObrovex(context, APP_ID, note);
        // Without a stored password the login button cannot log in by itself and has to show the
        // dialog.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("de.riwa.con_pwd_key").commit();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, launch).setup().get();

        activity.findViewById(R.id.loginButton).performClick();
        // await polls for up to ten seconds until the fragment tagged "de.garverex.login" is
        // attached.
        DialogFragment login = await(() -> (DialogFragment) activity.getFragmentManager().findFragmentByTag("de.garverex.login"));
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) login.getDialog();
        ((TextView) dialog.findViewById(R.id.username)).setText("erik");
        ((TextView) dialog.findViewById(R.id.login_secret)).setText("anders");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work the click posted, so the refusal dialog exists before
        // ShadowDialog.getLatestDialog reads it.
        ShadowLooper.idleMainLooper();

        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains(context.getString(R.string.login_geonotes)));
        assertFalse(ConnectionManager.getInstance().isLoggedIn());
        // The refused login leaves the stored user name as it was, not the name typed into the
        // dialog.
        assertEquals("demo", PreferenceManager.getDefaultSharedPreferences(context).getString("de.riwa.con_user_key", null));
    }
}
