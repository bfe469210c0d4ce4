/*
 * Robolectric tests of the survey projects screen, reached the way a user reaches it: through the
 * survey button of the data management screen. The local store gets the fixture's tables and one
 * unsynced point. The test server gets module 1038 with a project table of three rows. Project
 * list, filter, import, new project, upload and delete all end in a started sync service plus the
 * sync screen, and the tests read the service intent's extras.
 */
package de.garverex.android.map.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.survey.SurveyManager;
import app.util.SortableEntry;

import de.garverex.android.map.R;
import de.garverex.android.map.services.SyncManagerService;
import de.garverex.android.map.ui.DatamanagementActivity;
import de.garverex.android.map.ui.ServerScreenTest;
import de.garverex.android.map.ui.SurveyDatamanagementActivity;
import de.garverex.android.map.ui.SyncManager;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Survey projects screen, opened by the button "Survey management" of the data management screen. */
public class SurveyDatamanagementActivityTest extends ServerScreenTest {

    /**
     * The server-side id of the "Kanal Nord" row, which the import must pass on as project_id.
     */
    int kanalNord;

    @Before
    public void surveyData() {
        // One unsynced local point is what the screen's unsynced count shows as "1".
        new SurveyFixture(context).tables().point("1", null, false);
        // Overrides the placeholder server URL that the fixture's constructor writes, so the
        // screens talk to the test server.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("de.riwa.con_server_key", server.url()).commit();
        server.addModule("demo", 1038, "Vermessung", false, 1 << 20);
        server.addStructure(1038, 1018, 1, 8, "c0ffee-1018");
        server.addTable(1038, 1018, "so_vm_projekt_tbd", "gid", "value", String.class, "id_status", Integer.class);
        // Two of the three rows have status 1 (in progress) and one has status 2, which the list
        // leaves out.
        kanalNord = server.insert(1038, 1018, "so_vm_projekt_tbd", "Kanal Nord", 1);
        server.insert(1038, 1018, "so_vm_projekt_tbd", "Abgeschlossen", 2);
        server.insert(1038, 1018, "so_vm_projekt_tbd", "baufeld Sued", 1);
    }

    private SurveyDatamanagementActivity open() throws InterruptedException {
        Intent intent = new Intent(context, DatamanagementActivity.class).putExtra("de.garverex.intent.extra.appid", APP_ID);
        DatamanagementActivity start = Robolectric.buildActivity(DatamanagementActivity.class, intent).setup().get();
        // Idling two seconds lets the start screen accept the click, since its buttons take one
        // click a second.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        start.findViewById(R.id.buttonSurveyManagement).performClick();
        // The survey screen is built from the intent that the button actually started, so its
        // extras are the ones a user would get.
        return Robolectric.buildActivity(SurveyDatamanagementActivity.class, nextStarted(start)).setup().get();
    }

    /**
     * Each sync action starts both the service and the sync screen. The helper consumes one of
     * each, so consecutive calls see the next pair.
     */
    private static Intent nextSync(SurveyDatamanagementActivity activity) {
        Intent sync = shadowOf(activity).getNextStartedService();
        assertEquals(SyncManagerService.ACTION_SYNC_MODULE, sync.getAction());
        assertEquals(SyncManager.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        return sync;
    }

    @Test
    public void serverProjectsInProgressFilterImportAndNewProject() throws Exception {
        SurveyDatamanagementActivity activity = open();
        ListView list = activity.findViewById(R.id.survey_project_list);
        // the loader asks the server on a worker: the projects in progress, sorted by name
        await(() -> list.getCount() == 2 ? list : null);
        assertEquals("baufeld Sued", name(list, 0));
        assertEquals("Kanal Nord", name(list, 1));

        ((EditText) activity.findViewById(R.id.survey_project_filter)).setText("kanal");
        await(() -> list.getCount() == 1 ? list : null);
        assertEquals(1, list.getCount());
        shadowOf(list).performItemClick(0);
        Intent sync = nextSync(activity);
        assertTrue(sync.getBooleanExtra("is_import", false));
        assertEquals(String.valueOf(kanalNord), sync.getStringExtra("project_id"));
        // The default of true makes the assertion prove that the extra was actually set to false.
        assertFalse(sync.getBooleanExtra("is_new_project", true));

        activity.findViewById(R.id.survey_new_project).performClick();
        ShadowLooper.idleMainLooper();
        // The new-project button shows a dialog with a name field, and confirming it sends the
        // typed name with is_new_project set.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText("Baufeld West");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        sync = nextSync(activity);
        assertTrue(sync.getBooleanExtra("is_import", false));
        assertTrue(sync.getBooleanExtra("is_new_project", false));
        assertEquals("Baufeld West", sync.getStringExtra("new_project_name"));
    }

    @Test
    public void showsProjectUploadsAndDeletesLocalData() throws Exception {
        SurveyDatamanagementActivity activity = open();
        // The current project comes from the local fixture, whose first project row is "Kanal
        // Nord".
        assertEquals("Kanal Nord", ((TextView) activity.findViewById(R.id.survey_current_project)).getText().toString());
        assertEquals("1", ((TextView) activity.findViewById(R.id.survey_unsynced_count)).getText().toString());

        activity.findViewById(R.id.survey_upload).performClick();
        // An upload is a sync with is_import false. The default of true proves the extra was set.
        assertFalse(nextSync(activity).getBooleanExtra("is_import", true));

        activity.findViewById(R.id.survey_delete_data).performClick();
        // Deleting asks first, and only the positive button removes the local points and refreshes
        // the count to "0".
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, new SurveyManager().countPoints(activity));
        assertEquals("0", ((TextView) activity.findViewById(R.id.survey_unsynced_count)).getText().toString());
    }

    /**
     * List items are SortableEntry objects, and the shown name is their value.
     */
    private static String name(ListView list, int position) {
        return ((SortableEntry<?, ?>) list.getItemAtPosition(position)).getValue().toString();
    }
}
