package de.garverex.android.map.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.util.ConnectionManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartActivityTest extends ServerScreenTest {

    private StartActivity start() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(StartActivity.class, launch).setup().get();
    }

    @Test
    public void onlineStartLogsInAndOpensModules() throws Exception {
        StartActivity activity = start();

        activity.findViewById(de.garverex.android.map.R.id.buttonVisOnline).performClick();

        Intent started = nextStarted(activity);
        assertNotNull(started);
        assertEquals(ModulesActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(ConnectionManager.getInstance().isLoggedIn());
        assertEquals(ConnectionManager.ConnectionMode.ONLINE, ConnectionManager.getMode(context, APP_ID));
    }
}
