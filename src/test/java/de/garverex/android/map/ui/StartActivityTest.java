/*
 * Drives StartActivity's buttons against the base class's WebGisServer. start builds the activity
 * from the package's launch intent; fragment waits for a dialog fragment by tag. The tests cover
 * the online start, the login dialog when credentials are missing, the admin password dialog,
 * offline start with and without an imported module, the more menu, the support button, and a
 * running sync that redirects to SyncManager. Each one checks the next screen via nextStarted, the
 * session and mode in ConnectionManager, the preferences, or the latest toast or dialog.
 */
package de.garverex.android.map.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import app.util.ConnectionManager;
import app.util.LegacyDesCipher;

import de.garverex.android.map.R;
import de.garverex.android.module.Module;
import de.garverex.android.util.SyncStatusManager;

import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class StartActivityTest extends ServerScreenTest {

    private StartActivity start() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(StartActivity.class, launch).setup().get();
    }

    private static DialogFragment fragment(StartActivity activity, String tag) throws InterruptedException {
        // Gives null if no fragment with the tag appears within ten seconds; the caller then fails
        // on getDialog.
        return await(() -> (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag));
    }

    @Test
    public void onlineStartLogsInAndOpensModules() throws Exception {
        StartActivity activity = start();

        // Logs in with the user and password the base class stored, then opens ModulesActivity and
        // stores ONLINE as the mode for APP_ID.
        activity.findViewById(R.id.buttonVisOnline).performClick();

        Intent started = nextStarted(activity);
        assertNotNull(started);
        assertEquals(ModulesActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(ConnectionManager.getInstance().isLoggedIn());
        assertEquals(ConnectionManager.ConnectionMode.ONLINE, ConnectionManager.getMode(context, APP_ID));
    }

    @Test
    public void missingLoginShowsDialogAndReplays() throws Exception {
        // Both the user and the password are removed, so the login button has to show the dialog.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove("de.riwa.con_user_key").remove("de.riwa.con_pwd_key").commit();
        StartActivity activity = start();

        activity.findViewById(R.id.loginButton).performClick();
        androidx.appcompat.app.AlertDialog dialog =
                (androidx.appcompat.app.AlertDialog) fragment(activity, "de.garverex.login").getDialog();
        ((TextView) dialog.findViewById(R.id.username)).setText("demo");
        ((TextView) dialog.findViewById(R.id.login_secret)).setText("geheim");
        // Confirming logs in with the typed values and then continues to ModulesActivity; the
        // typed user is written to the preferences.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent started = nextStarted(activity);
        assertNotNull(started);
        assertEquals(ModulesActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(ConnectionManager.getInstance().isLoggedIn());
        assertEquals("demo", PreferenceManager.getDefaultSharedPreferences(context).getString("de.riwa.con_user_key", null));
    }

    @Test
    public void adminPasswordDialogStoresAndRetries() throws Exception {
        // The server now demands an admin password for "demo", so the online start stops at the
        // dialog tagged "de.garverex.admin" with no session yet.
        server.setAdminPassword("demo", "chef");
        StartActivity activity = start();

        activity.findViewById(R.id.buttonVisOnline).performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) fragment(activity, "de.garverex.admin").getDialog();
        assertFalse(ConnectionManager.getInstance().isLoggedIn());
        ((TextView) dialog.findViewById(R.id.admin_password)).setText("chef");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent started = nextStarted(activity);
        assertNotNull(started);
        assertEquals(ModulesActivity.class.getName(), started.getComponent().getClassName());
        // The admin password is stored encrypted; decrypting it with LegacyDesCipher gives back
        // the typed value.
        assertEquals("chef", new LegacyDesCipher().decrypt(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("de.riwa.con_adminpwd_key", null)));
        assertTrue(ConnectionManager.getInstance().isLoggedIn());
    }

    @Test
    public void offlineStartWithoutImportToasts() throws Exception {
        StartActivity activity = start();

        // No module has been imported, so offline start only shows the waitForOfflineImport toast
        // and leaves the mode null.
        activity.findViewById(R.id.buttonVisOffline).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(context.getString(R.string.waitForOfflineImport), ShadowToast.getTextOfLatestToast());
        assertEquals(null, ConnectionManager.getMode(context, APP_ID));
    }

    @Test
    public void offlineStartWithImportedModuleListsModules() throws Exception {
        HashMap<String, Object> info = new HashMap<>();
        info.put("mod_key", 3001);
        info.put("mod_name", "Leitungen");
        // Registering 3001 as imported lets offline start open ModulesActivity and set the mode to
        // OFFLINE.
        app.cache.ModulePrefs.addImportedModule(context, new Module(info), true);
        StartActivity activity = start();

        activity.findViewById(R.id.buttonVisOffline).performClick();

        assertEquals(ModulesActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals(ConnectionManager.ConnectionMode.OFFLINE, ConnectionManager.getMode(context, APP_ID));
    }

    @Test
    public void moreMenuShowsVersionAndLicence() throws Exception {
        StartActivity activity = start();

        activity.findViewById(R.id.menuContextButton).performClick();
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        int licence = -1;
        boolean version = false;
        // Scans the menu's items. version becomes true if any title equals "Version 1.0 - 1";
        // licence holds the index of the viewLicence item and stays -1 if there is none.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            android.view.MenuItem item = (android.view.MenuItem) items.getAdapter().getItem(i);
            version |= ("Version 1.0 - 1").contentEquals(item.getTitle());
            if (item.getItemId() == R.id.viewLicence) {
                licence = i;
            }
        }
        assertTrue(version);
        // Clicking the licence item opens a dialog whose message starts with "Lizenzhinweise".
        items.performItemClick(null, licence, licence);
        ShadowLooper.idleMainLooper();

        TextView text = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(text.getText().toString().startsWith("Lizenzhinweise"));
    }

    @Test
    public void supportOpensHelpAndLongPressOpensLogging() throws Exception {
        StartActivity activity = start();

        activity.findViewById(R.id.support2Button).performClick();
        // The support button writes support_info-v1.0.pdf into the files dir. No viewer app is
        // installed under Robolectric, so noViewerAppFound is toasted.
        assertTrue(new java.io.File(context.getFilesDir(), "support_info-v1.0.pdf").exists());
        assertEquals(context.getString(R.string.noViewerAppFound), ShadowToast.getTextOfLatestToast());

        // A long press opens a list whose first item starts LoggingActivity with the app constants
        // and log directories as extras.
        activity.findViewById(R.id.support2Button).performLongClick();
        ShadowLooper.idleMainLooper();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(null, 0, 0);

        Intent logging = nextStarted(activity);
        assertEquals(de.garverex.android.applib.ui.logging.LoggingActivity.class.getName(), logging.getComponent().getClassName());
        assertNotNull(logging.getSerializableExtra("key_app_constants"));
        assertNotNull(logging.getStringArrayListExtra("key_log_directories"));
    }

    @Test
    public void activeSyncOpensProgressScreen() throws Exception {
        HashMap<String, Object> info = new HashMap<>();
        info.put("mod_key", 3001);
        info.put("mod_name", "Leitungen");
        // A RUNNING import state for module 3001 is submitted before the activity exists. Start
        // then opens SyncManager at once, and the online button only toasts that an import is
        // running.
        SyncStatusManager.Companion.obtain(context).submit(new Module(info), SyncStatusManager.SyncType.IMPORT,
                SyncStatusManager.Status.RUNNING, null, Collections.emptyList());

        StartActivity activity = start();

        assertEquals(SyncManager.class.getName(), nextStarted(activity).getComponent().getClassName());
        activity.findViewById(R.id.buttonVisOnline).performClick();
        assertEquals("Ein Import wird ausgeführt", ShadowToast.getTextOfLatestToast());
    }
}
