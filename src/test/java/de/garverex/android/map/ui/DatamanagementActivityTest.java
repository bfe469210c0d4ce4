package de.garverex.android.map.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.util.ConnectionManager;
import app.util.ConnectionManager.ConnectionMode;

import de.garverex.android.map.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class DatamanagementActivityTest extends ServerScreenTest {

    private DatamanagementActivity open() {
        Intent intent = new Intent(context, DatamanagementActivity.class).putExtra("de.garverex.intent.extra.appid", APP_ID);
        return Robolectric.buildActivity(DatamanagementActivity.class, intent).setup().get();
    }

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
        assertEquals(ConnectionMode.IMPORT, ConnectionManager.getMode(context, APP_ID));
        assertEquals(true, ConnectionManager.getInstance().isLoggedIn());

        shadowOf(activity).clickMenuItem(R.id.action_settings_network);
        assertEquals(SyncManager.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
