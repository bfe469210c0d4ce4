package de.garverex.android.map.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import app.survey.SurveyManager;

import de.garverex.android.map.R;
import de.garverex.android.map.services.SyncManagerService;
import de.garverex.android.map.ui.SurveyDatamanagementActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Survey projects screen (button "Survey management" of the data management screen). */
@RunWith(RobolectricTestRunner.class)
public class SurveyDatamanagementActivityTest {

    @Test
    public void showsProjectUploadsAndDeletesLocalData() {
        SurveyFixture data = new SurveyFixture(RuntimeEnvironment.getApplication()).tables();
        data.point("1", null, false);
        SurveyDatamanagementActivity activity = Robolectric.buildActivity(SurveyDatamanagementActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SurveyDatamanagementActivity.class)).setup().get();
        assertEquals("Kanal Nord", ((TextView) activity.findViewById(R.id.survey_current_project)).getText().toString());
        assertEquals("1", ((TextView) activity.findViewById(R.id.survey_unsynced_count)).getText().toString());

        activity.findViewById(R.id.survey_upload).performClick();
        Intent sync = shadowOf(activity).getNextStartedService();
        assertEquals(SyncManagerService.ACTION_SYNC_MODULE, sync.getAction());
        assertFalse(sync.getBooleanExtra("is_import", true));

        activity.findViewById(R.id.survey_delete_data).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, new SurveyManager().countPoints(activity));
        assertEquals("0", ((TextView) activity.findViewById(R.id.survey_unsynced_count)).getText().toString());
    }
}
