/*
 * Checks the bare launch, without the server fixture: the application under Robolectric is
 * MapApplication, and the package's launch intent resolves to StartActivity. It also checks that
 * the six start buttons exist and are visible, and that the settings button starts
 * SettingsActivity.
 */
package de.garverex.android.map.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import de.garverex.android.map.MapApplication;
import de.garverex.android.map.R;
import de.garverex.android.map.ui.plugins.preferences.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    @Test
    public void launcherShowsStartButtonsAndSettingsOpensSettings() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MapApplication);
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        assertNotNull(launch);
        assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());

        StartActivity activity = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        // Each id must resolve to a view; a missing one fails assertNotNull before its visibility
        // is read.
        for (int id : new int[] {R.id.buttonVisOnline, R.id.buttonVisOffline, R.id.loginButton,
                R.id.buttonMaintainData, R.id.settingsButton, R.id.support2Button}) {
            View button = activity.findViewById(id);
            assertNotNull(button);
            assertEquals(View.VISIBLE, button.getVisibility());
        }

        activity.findViewById(R.id.settingsButton).performClick();
        // Runs work the click posted, since getNextStartedActivity reads the queue once and,
        // unlike nextStarted, does not wait.
        ShadowLooper.idleMainLooper();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
    }
}
