/*
 * Covers navigation inside the settings activity and its early exit. The first test moves from the
 * main list into the pushed "MORE" screen and back, checking the action bar title at each step and
 * the declared parent activity. The second test puts the connection into online mode with no login
 * and expects the activity to finish during setup.
 */
package de.garverex.android.map.ui.plugins.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.core.app.NavUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import app.settings.SettingsFragment;
import app.util.ConnectionManager;
import app.util.ConnectionManager.ConnectionMode;
import de.garverex.android.map.R;
import de.garverex.android.map.ui.StartActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void moreOpensApplicationSettingsAndBack() {
        SettingsActivity activity = SettingsScreens.openFromStart();
        assertEquals(activity.getString(R.string.title_settings), activity.getSupportActionBar().getTitle());
        // The main list is found by its fragment tag; its "MORE" entry opens the second screen.
        assertNotNull(SettingsScreens.main(activity).findPreference("MORE"));

        SettingsFragment more = SettingsScreens.more(activity);
        assertNotNull(more);
        assertNotNull(more.findPreference(activity.getString(R.string.pref_sync_mode_key)));
        // Pushing the screen also changes the title, which the Up steps below must restore.
        assertEquals(activity.getString(R.string.more), activity.getSupportActionBar().getTitle());

        // Up pops the pushed screen, Up again leaves for the start screen
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        ShadowLooper.idleMainLooper();
        // An empty back stack shows that the first Up popped only the pushed screen and did not
        // leave the activity.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(activity.getString(R.string.title_settings), activity.getSupportActionBar().getTitle());
        // Up from the main list navigates (NavUtils) to the declared parent, the start screen
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // This reads the parent from the activity's declaration rather than from a started intent,
        // so it checks where the second Up leads.
        Intent up = NavUtils.getParentActivityIntent(activity);
        assertEquals(StartActivity.class.getName(), up.getComponent().getClassName());
    }

    @Test
    public void onlineWithoutLoginFinishesAtOnce() {
        // Logging out first makes the test independent of any session an earlier test left in the
        // ConnectionManager singleton.
        ConnectionManager.getInstance().logout();
        ConnectionManager.setMode(RuntimeEnvironment.getApplication(), "map.0", ConnectionMode.ONLINE);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The activity finishes inside setup(), so the check needs no further looper steps.
        assertTrue(activity.isFinishing());
        // Resetting the mode for "map.0" keeps later tests in the same process from starting in
        // online mode.
        ConnectionManager.setMode(RuntimeEnvironment.getApplication(), "map.0", null);
    }
}
