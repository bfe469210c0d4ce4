/*
 * Robolectric tests that drive the settings screens through the SettingsScreens helpers and then
 * check the side effects in default shared preferences, in ConnectionManager's login state and in
 * the static snap settings. Each test changes the UI, reads back the stored keys, and then puts
 * any shared static or connection state back to its default, because that state outlives a single
 * test.
 */
package de.garverex.android.map.ui.plugins.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.preference.CheckBoxPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.settings.EditSnappingToleranceDialogFragment;
import app.snap.IntersectionSnapStrategy;
import app.snap.LineSnapStrategy;
import app.snap.SnapController;
import app.util.ConnectionManager;
import de.garverex.android.map.R;
import stubs.webgis.WebGisTest;

@RunWith(RobolectricTestRunner.class)
public class MapPreferencesTest extends WebGisTest {

    /**
     * Reads the default shared preferences of the test context that WebGisTest provides, where the
     * preference screens store their values.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Test
    public void cachingToggleSetsFastKeepAliveAndLogsOut() {
        // The activity is opened before login, so the test sees the login being dropped by the
        // toggle rather than never having happened.
        SettingsActivity activity = SettingsScreens.openFromStart();
        login();
        assertTrue(ConnectionManager.getInstance().isLoggedIn());

        CheckBoxPreference caching = SettingsScreens.click(SettingsScreens.main(activity), context.getString(R.string.pref_key_map_handling));

        assertTrue(caching.isChecked());
        // Both keep-alive keys are read with a default of false, so they pass only if the toggle
        // actually wrote true.
        assertTrue(prefs().getBoolean(context.getString(R.string.PREF_FAST_KEEP_ALIVE), false));
        assertTrue(prefs().getBoolean(context.getString(R.string.setings_server_disable_keepalive_key), false));
        assertFalse(ConnectionManager.getInstance().isLoggedIn());
        assertEquals(context.getString(R.string.pref_summary_map_handling_disabled), caching.getSummary());
    }

    @Test
    public void onlineModeDisablesCachingWithItsSummary() {
        login();
        // Mode is set before the activity is built so the fragment sees ONLINE when it first binds
        // the caching preference.
        ConnectionManager.setMode(context, "map.0", ConnectionManager.ConnectionMode.ONLINE);
        try {
            SettingsActivity activity = org.robolectric.Robolectric.buildActivity(SettingsActivity.class).setup().get();
            CheckBoxPreference caching = SettingsScreens.main(activity).findPreference(context.getString(R.string.pref_key_map_handling));
            assertFalse(caching.isEnabled());
            assertEquals(context.getString(R.string.pref_summary_map_handling_offline), caching.getSummary());
        } finally {
            // Clearing the mode in finally keeps ONLINE from leaking into later tests even when an
            // assertion fails.
            ConnectionManager.setMode(context, "map.0", null);
        }
    }

    @Test
    public void snapCheckboxesAreReadByStrategies() {
        SettingsActivity activity = SettingsScreens.openFromStart();
        MapPreferencesFragment main = SettingsScreens.main(activity);
        CheckBoxPreference lines = main.findPreference(context.getString(R.string.pref_key_snap_lines));
        // Line snapping starts checked, so one click below turns it off.
        assertTrue(lines.isChecked());

        SettingsScreens.click(main, context.getString(R.string.pref_key_snap_lines));
        SettingsScreens.click(main, context.getString(R.string.pref_key_snap_intersections));

        // the keys LineSnapStrategy and IntersectionSnapStrategy read at start
        assertFalse(prefs().getBoolean(context.getString(R.string.pref_key_snap_line), true));
        assertFalse(prefs().getBoolean(context.getString(R.string.pref_key_snap_intersection), true));
        // The strategies hold static enabled flags, so they are reset to true for the next test.
        LineSnapStrategy.setEnabled(true);
        IntersectionSnapStrategy.setEnabled(true);
    }

    @Test
    public void toleranceDialogStoresIntForSnapController() {
        SettingsActivity activity = SettingsScreens.openFromStart();
        SettingsScreens.click(SettingsScreens.main(activity), context.getString(R.string.pref_key_snap_distance));
        DialogFragment dialog = SettingsScreens.dialog(activity);
        assertTrue(dialog instanceof EditSnappingToleranceDialogFragment);
        EditText edit = dialog.getDialog().findViewById(android.R.id.edit);
        // "13" is the tolerance the dialog shows before any edit.
        assertEquals("13", edit.getText().toString());

        edit.setText("21");
        SettingsScreens.ok(dialog);

        // getInt would throw a ClassCastException if the dialog had stored the text as a String,
        // so this checks the stored type as well as the value 21.
        assertEquals(21, prefs().getInt(context.getString(R.string.pref_key_snap_distance), 13));
        // Restores the static snap distance to 13 so later tests start from the default.
        SnapController.setSnapDistance(13);
    }
}
