/*
 * Robolectric tests of the data management start screen. They check which screen each button
 * opens, that import sets the import mode and logs in, which backup name the geonote namespace
 * gets, and that a running geonote sync locks import. Context, APP_ID and nextStarted come from
 * ServerScreenTest.
 */
package de.garverex.android.map.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.util.ConnectionManager;
import app.util.ConnectionManager.ConnectionMode;

import de.garverex.android.map.R;
import de.garverex.android.module.Module;
import de.garverex.android.util.SyncStatusManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class DatamanagementActivityTest extends ServerScreenTest {

    private DatamanagementActivity open() {
        Intent intent = new Intent(context, DatamanagementActivity.class).putExtra("de.garverex.intent.extra.appid", APP_ID);
        return Robolectric.buildActivity(DatamanagementActivity.class, intent).setup().get();
    }

    /**
     * Idling two seconds before each click keeps consecutive calls from being swallowed by the
     * one-click-a-second guard. The helper returns the class name of the screen that was started.
     */
    private static String click(DatamanagementActivity activity, int button) throws InterruptedException {
        // the buttons take one click a second
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        activity.findViewById(button).performClick();
        return nextStarted(activity).getComponent().getClassName();
    }

    @Test
    public void buttonsOpenTheirScreens() throws Exception {
        DatamanagementActivity activity = open();

        assertEquals(ObrovexDatamanagementActivity.class.getName(), click(activity, R.id.buttonObrovexManagement));
        assertEquals(SurveyDatamanagementActivity.class.getName(), click(activity, R.id.buttonSurveyManagement));

        // import: the module list in import mode, after the login
        assertEquals(ModulesActivity.class.getName(), click(activity, R.id.buttonImport));
        // Import first sets the connection mode to IMPORT and logs in, then opens the module list.
        assertEquals(ConnectionMode.IMPORT, ConnectionManager.getMode(context, APP_ID));
        assertEquals(true, ConnectionManager.getInstance().isLoggedIn());

        shadowOf(activity).clickMenuItem(R.id.action_settings_network);
        assertEquals(SyncManager.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backupNamesGeonotesAndGeonoteSyncLocksImport() throws Exception {
        DatamanagementActivity activity = open();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        activity.findViewById(R.id.backupRestoreButton).performClick();
        // The backup screen receives a map from namespace to display name, in which the geonote
        // namespace gets the observation backup name.
        Map<?, ?> names = (Map<?, ?>) shadowOf(activity).getNextStartedActivity().getSerializableExtra("namespace_filter_and_names");
        assertEquals(context.getString(R.string.backup_observation_name), names.get("ns1174_1018"));

        HashMap<String, Object> info = new HashMap<>();
        info.put("mod_key", 1174); // the geonote module
        // Submitting a RUNNING sync for module 1174 is enough to make the screen treat a sync as
        // unfinished.
        SyncStatusManager.Companion.obtain(context).submit(new Module(info), SyncStatusManager.SyncType.SYNC,
                SyncStatusManager.Status.RUNNING, null, Collections.emptyList());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        activity.findViewById(R.id.buttonImport).performClick();
        // While that sync runs, import only shows the "not finished" toast filled with the import
        // label and starts no screen.
        assertEquals(String.format(context.getString(R.string.toast_start_not_finished), context.getString(R.string.sync_import)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
