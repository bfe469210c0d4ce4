/*
 * Tests ObrovexDatamanagementActivity, the screen that syncs and deletes geonotes. open adds
 * module 1174 with structure 1018 for user "demo". start builds the screen for APP_ID and waits
 * until its sync button is enabled, which marks the end of the screen's set-up. The tests check
 * three things: the SyncManagerService intent the sync button queues, a full geonote sync against
 * the Demo server's content run through GeonoteSyncServiceTest.run, and the confirm-then-delete
 * flow ending in a toast.
 */
package de.garverex.android.map.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import de.garverex.android.map.R;
import de.garverex.android.map.services.GeonoteSyncServiceTest;
import de.garverex.android.map.services.SyncManagerService;
import de.garverex.android.module.Module;
import de.garverex.android.util.SyncStatusManager;
import de.garverex.android.util.SyncStatusManager.SyncStatus;
import de.garverex.android.util.SyncStatusManager.SyncType;

import app.obrovex.ObrovexStore;
import app.util.LegacyDesCipher;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.webgis.Demo;

public class ObrovexDatamanagementActivityTest extends ServerScreenTest {

    /** The screen with the geonote module 1174 writable on the stand-in, once its set-up is done. */
    private ObrovexDatamanagementActivity open() throws InterruptedException {
        // 1 << 20 is 1048576, the same value the base class passes for module 3001.
        server.addModule("demo", 1174, "Geonotizen", false, 1 << 20);
        server.addStructure(1174, 1018, 1, 8, "c0ffee-1018");
        return start();
    }

    private ObrovexDatamanagementActivity start() throws InterruptedException {
        Intent intent = new Intent(context, ObrovexDatamanagementActivity.class).putExtra("de.garverex.intent.extra.appid", APP_ID);
        ObrovexDatamanagementActivity activity = Robolectric.buildActivity(ObrovexDatamanagementActivity.class, intent).setup().get();
        View sync = activity.findViewById(R.id.obrovex_sync_button);
        // The supplier yields null while the button is disabled, so assertTrue fails if set-up has
        // not finished within ten seconds.
        assertTrue(await(() -> sync.isEnabled() ? sync : null) != null);
        return activity;
    }

    @Test
    public void setsUpAndStartsGeonoteSync() throws Exception {
        ObrovexDatamanagementActivity activity = open();
        View sync = activity.findViewById(R.id.obrovex_sync_button);
        // The progress view is GONE before any sync starts.
        assertEquals(View.GONE, activity.findViewById(R.id.obrovex_progress).getVisibility());
        sync.performClick();
        ShadowLooper.idleMainLooper();

        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SyncManagerService.class.getName(), service.getComponent().getClassName());
        assertEquals(SyncType.SYNC, service.getSerializableExtra(SyncManagerService.EXTRA_TYPE));
        // The service gets a filter that loads only notes whose chk_archiv is 0.
        assertEquals("chk_archiv = 0", service.getStringExtra("filter_for_loading_geonotes"));
        ArrayList<Module> modules = service.getParcelableArrayListExtra("selectedMobileModules");
        assertEquals(1174, (int) modules.get(0).getKey());
        assertEquals(SyncManager.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void setsUpGeonotesOnTheDemoContent() throws Exception {
        // the README start's server content, user demo/demo
        server.stop();
        // Demo.start(0) listens on a free port. The prefs are then pointed at its url with "demo"
        // encrypted by LegacyDesCipher, and start() logs in from them. The field is replaced, so
        // the base class's @After stops this server instead.
        server = Demo.start(0);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("de.riwa.con_server_key", server.url())
                .putString("de.riwa.con_pwd_key", new LegacyDesCipher().encrypt("demo")).commit();
        ObrovexDatamanagementActivity activity = start();
        activity.findViewById(R.id.obrovex_sync_button).performClick();
        ShadowLooper.idleMainLooper();

        // the geonote sync the screen starts runs on the tables set up under 1174_1018 and brings the server's note
        SyncStatus status = GeonoteSyncServiceTest.run(context, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // The status text is the assertion message, so a failed sync reports its reason.
        assertEquals(status.getText(), SyncStatusManager.Status.FINISHED, status.getStatus());
        // The sync must leave exactly one geonote in the local store.
        assertEquals(1L, new ObrovexStore().countGeonotes(context));
    }

    @Test
    public void deleteAsksThenDeletes() throws Exception {
        ObrovexDatamanagementActivity activity = open();
        ObrovexStore store = new ObrovexStore();
        HashMap<String, Object> note = new HashMap<>();
        note.put("bezeichnung", "Schacht");
        // The note is inserted straight into the store so hasGeonotes is true before the delete
        // button is pressed.
        store.insertObrovex(context, APP_ID, note);
        assertTrue(store.hasGeonotes(context));

        activity.findViewById(R.id.obrovex_delete_button).performClick();
        ShadowLooper.idleMainLooper();
        // The delete button first asks for confirmation; nothing is deleted until the positive
        // button is clicked.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.obrovex_delete_confirm), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(store.hasGeonotes(context));
        // After deletion the screen shows local_data_successful_deleted as a toast.
        assertEquals(context.getString(R.string.local_data_successful_deleted), ShadowToast.getTextOfLatestToast());
    }
}
