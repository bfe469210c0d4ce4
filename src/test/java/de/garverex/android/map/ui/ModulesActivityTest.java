/*
 * Drives ModulesActivity against the module list the base class's WebGisServer serves: module 3001
 * "Leitungen", plus 3101 "Luftbild" in some tests. The static open sets the connection mode, logs
 * in, calls ModulesActivity.suppressLaunch, builds the activity and waits until the list adapter
 * has rows; it is public so other tests can reuse it. Each test then taps rows and menu items
 * through Robolectric shadows. It checks one of three results: the next started activity, the
 * intent queued for SyncManagerService, or the selected keys ModulePrefs reads from the default
 * preferences.
 */
package de.garverex.android.map.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import app.cache.ModulePrefs;
import app.util.ConnectionManager;
import app.util.ConnectionManager.ConnectionMode;

import de.garverex.android.map.R;
import de.garverex.android.map.services.SyncManagerService;
import de.garverex.android.module.Module;
import de.garverex.android.util.SyncStatusManager.SyncType;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class ModulesActivityTest extends ServerScreenTest {

    /** The module screen as StartActivity opens it, logged in, in the given mode; waits for the rows. */
    private ModulesActivity open(ConnectionMode mode) throws InterruptedException {
        return open(context, mode);
    }

    /**
     * Mode and login are set before the activity is built, so both are in place when it loads its
     * rows. The second await returns the list only when the adapter exists and has more than 0
     * rows; otherwise it gives null and keeps polling. Its result is not checked, so a timeout
     * shows up as a failing assertion in the caller.
     */
    public static ModulesActivity open(android.content.Context context, ConnectionMode mode) throws InterruptedException {
        ConnectionManager.setMode(context, APP_ID, mode);
        ConnectionManager.getInstance().getOrLogin(context, -200);
        ModulesActivity.suppressLaunch();
        ModulesActivity activity = Robolectric.buildActivity(ModulesActivity.class,
                new Intent(context, ModulesActivity.class)).setup().get();
        ListView list = await(() -> activity.findViewById(R.id.mod_list));
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0 ? list : null);
        // Flushes work posted while the rows were filled, so the caller's clicks reach a settled
        // list.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void listsServerModulesAndStartsMap() throws Exception {
        ModulesActivity activity = open(ConnectionMode.ONLINE);
        ListView list = activity.findViewById(R.id.mod_list);
        // Only module 3001 is on the server in this test, hence exactly one row.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Leitungen", ((Module) list.getAdapter().getItem(0)).getName());

        // Ticks row 0, then chooses start. The assertions expect MapActivity as the next screen
        // and 3001 as the first saved selected key.
        shadowOf(list).performItemClick(0);
        shadowOf(activity).clickMenuItem(R.id.start);

        Intent started = nextStarted(activity);
        assertNotNull(started);
        assertEquals(MapActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3001, (int) ModulePrefs.getSelectedKeys(PreferenceManager.getDefaultSharedPreferences(context)).get(0));
    }

    @Test
    public void importSelectionStartsSyncService() throws Exception {
        ModulesActivity activity = open(ConnectionMode.IMPORT);
        // The header view is visible in IMPORT mode; the test asserts this before touching the
        // list.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header).getVisibility());
        ListView list = activity.findViewById(R.id.mod_list);

        shadowOf(list).performItemClick(0);
        shadowOf(activity).clickMenuItem(R.id.import_selection);
        ShadowLooper.idleMainLooper();
        // import_selection opens a list dialog. Item 0 leads to the sync service here; item 1
        // leads to the map in sectionMapOpensOnTickedModules.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();

        // The started-service queue belongs to the application, not to the activity, so it is read
        // through the application's shadow.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SyncManagerService.class.getName(), service.getComponent().getClassName());
        assertEquals("de.garverex.android.service.action.SYNC_MODULE", service.getAction());
        assertEquals(APP_ID, service.getStringExtra("appId"));
        // The sync type travels as a Serializable extra under the applib TYPE key and must be
        // IMPORT.
        assertEquals(SyncType.IMPORT, service.getSerializableExtra("de.garverex.android.applib.service.extra.TYPE"));
        ArrayList<Module> modules = service.getParcelableArrayListExtra("selectedMobileModules");
        assertEquals(3001, (int) modules.get(0).getKey());
        // Besides queuing the service, the screen also opens SyncManager.
        assertEquals(SyncManager.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void sectionMapOpensOnTickedModules() throws Exception {
        ModulesActivity activity = open(ConnectionMode.IMPORT);
        shadowOf((ListView) activity.findViewById(R.id.mod_list)).performItemClick(0);
        shadowOf(activity).clickMenuItem(R.id.import_selection);
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        Intent started = nextStarted(activity);
        assertNotNull(started);
        assertEquals(MapActivity.class.getName(), started.getComponent().getClassName());
        // The saved selection must be exactly [3001], with no other keys.
        assertEquals(java.util.Collections.singletonList(3001), ModulePrefs.getSelectedKeys(PreferenceManager.getDefaultSharedPreferences(context)));
    }

    @Test
    public void onlyOnlineRowsDisabledInImportMode() throws Exception {
        // Adds a second module with its own structure and marks it only-online through
        // setOnlyOnline.
        server.addModule("demo", 3101, "Luftbild", true, 0);
        server.addStructure(3101, 3102, 2, 9, "c0ffee-3102");
        server.setOnlyOnline(3101);
        ModulesActivity activity = open(ConnectionMode.IMPORT);
        ListView list = activity.findViewById(R.id.mod_list);
        // The tests do not fix the row order, so the row of "Luftbild" is looked up: 0 if it comes
        // first, otherwise 1. The other row is then 1 - online.
        int online = "Luftbild".equals(((Module) list.getAdapter().getItem(0)).getName()) ? 0 : 1;

        assertFalse(list.getAdapter().isEnabled(online));
        assertTrue(list.getAdapter().isEnabled(1 - online));
        // select_all leaves the disabled only-online row unselected and selects the enabled one.
        shadowOf(activity).clickMenuItem(R.id.select_all);
        assertFalse(((Module) list.getAdapter().getItem(online)).isSelected());
        assertTrue(((Module) list.getAdapter().getItem(1 - online)).isSelected());
    }

    @Test
    public void selectAllAfterOneTapSelectsEveryRow() throws Exception {
        server.addModule("demo", 3101, "Luftbild", true, 0);
        server.addStructure(3101, 3102, 2, 9, "c0ffee-3102");
        ModulesActivity activity = open(ConnectionMode.ONLINE);
        ListView list = activity.findViewById(R.id.mod_list);
        assertEquals(2, list.getAdapter().getCount());

        // One tap selects row 0 first; select_all afterwards must still leave both rows selected
        // rather than toggling row 0 off.
        shadowOf(list).performItemClick(0);
        shadowOf(activity).clickMenuItem(R.id.select_all);

        assertTrue(((Module) list.getAdapter().getItem(0)).isSelected());
        assertTrue(((Module) list.getAdapter().getItem(1)).isSelected());
    }
}
