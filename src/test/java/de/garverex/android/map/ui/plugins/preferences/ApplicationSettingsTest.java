/*
 * Robolectric tests that drive the settings screens the way a user would: each test opens the
 * activity through SettingsScreens, clicks a preference by key, works the dialog it opens and
 * presses OK. It then checks what ended up in the default SharedPreferences, on disk, or in
 * helpers such as StorageSettings and ConnectionManager. openMore must run first in every test
 * because it sets the activity field that every dialog lookup uses. Tests that need survey data
 * create the tables with surveyTables before opening the screen and clear the SurveyManager cache
 * afterwards, since that cache is static and outlives a single test.
 */
package de.garverex.android.map.ui.plugins.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

import app.feature.FeatureSchema;
import app.feature2.FeatureProvider;
import app.renbenor.StorageSettings;
import app.settings.DeleteCacheDialogFragment;
import app.settings.EditPasswordDialogFragment;
import app.settings.HeightSystemDialogFragment;
import app.settings.SettingsFragment;
import app.settings.TilesLoadOptionsDialogFragment;
import app.settings.TilesStorageDialogFragment;
import app.survey.SurveyManager;
import app.util.ConnectionManager;
import app.util.LegacyDesCipher;
import de.garverex.android.map.R;

@RunWith(RobolectricTestRunner.class)
public class ApplicationSettingsTest {

    /**
     * The Robolectric application; preferences and files created through it are the ones the
     * settings code reads and writes.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Same default SharedPreferences the preferences commit to, so each assertion sees exactly
     * what the UI stored.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Set by openMore and read by chooseSyncMode and every dialog lookup; it stays null until
     * openMore has run.
     */
    private SettingsActivity activity;

    /**
     * Marks external storage as mounted before the screens are built, so code that checks the
     * storage state finds it available, then returns the fragment from SettingsScreens.more.
     */
    private SettingsFragment openMore() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = SettingsScreens.openFromStart();
        return SettingsScreens.more(activity);
    }

    /**
     * Picks an entry of the sync-mode list dialog by position, passing the position as the item id
     * too. Idling the main looper afterwards runs the work the click posts, so the stored value
     * and the dependent preferences are updated before the caller asserts.
     */
    private void chooseSyncMode(SettingsFragment more, int index) {
        SettingsScreens.click(more, context.getString(R.string.pref_sync_mode_key));
        ListView list = ((AlertDialog) SettingsScreens.dialog(activity).getDialog()).getListView();
        list.performItemClick(null, index, index);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    @Test
    public void syncModeSwitchesRequestTimeAndNutcracker() {
        SettingsFragment more = openMore();
        LocationRequestTimePreference time = more.findPreference(context.getString(R.string.pref_sync_location_time_key));
        CheckBoxPreference nutcracker = more.findPreference(context.getString(R.string.pref_use_nutcracker_key));
        // Before any choice is made the nutcracker checkbox starts disabled.
        assertFalse(nutcracker.isEnabled());

        // Position 1 stores "auto": the request time is forced to 1 and locked, and the nutcracker
        // is checked and unlocked.
        chooseSyncMode(more, 1);
        assertEquals("auto", prefs().getString(context.getString(R.string.pref_sync_mode_key), null));
        assertEquals(1, time.getRequestTime());
        assertFalse(time.isEnabled());
        assertTrue(nutcracker.isChecked());
        assertTrue(nutcracker.isEnabled());

        // Going back to position 0 resets the request time to 0, unlocks it, and unchecks and
        // disables the nutcracker; the list summary shows the first entry of the titles array.
        chooseSyncMode(more, 0);
        assertEquals(0, time.getRequestTime());
        assertTrue(time.isEnabled());
        assertFalse(nutcracker.isChecked());
        assertFalse(nutcracker.isEnabled());
        assertEquals(context.getResources().getStringArray(R.array.pref_sync_mode_list_titles)[0], more.findPreference(context.getString(R.string.pref_sync_mode_key)).getSummary().toString());
    }

    @Test
    public void requestTimePickerStoresValueAndSummary() {
        SettingsFragment more = openMore();
        LocationRequestTimePreference time = SettingsScreens.click(more, context.getString(R.string.pref_sync_location_time_key));
        DialogFragment dialog = SettingsScreens.dialog(activity);
        NumberPicker picker = dialog.getDialog().findViewById(R.id.requestTimeNumberPicker);
        // The picker tops out at 199; the chosen 25 is stored as an int and formatted into
        // summary_MinimumTime for the summary.
        assertEquals(199, picker.getMaxValue());
        picker.setValue(25);
        SettingsScreens.ok(dialog);

        assertEquals(25, prefs().getInt(context.getString(R.string.pref_sync_location_time_key), 0));
        assertEquals(context.getString(R.string.summary_MinimumTime, 25), time.getSummary().toString());
    }

    @Test
    public void tilesStorageMovesDirectoryAndStoresBasicDir() throws Exception {
        // One file in an internal tiles folder, registered as the current basic dir, is what the
        // move must carry over.
        File source = new File(context.getFilesDir(), "tiles");
        source.mkdirs();
        write(new File(source, "0_0_0.png"));
        prefs().edit().putString("de.garverex.bgm.basicdir", source.getPath()).commit();

        SettingsFragment more = openMore();
        SettingsScreens.click(more, "de.garverex.bgm.basicdir");
        DialogFragment dialog = SettingsScreens.dialog(activity);
        assertTrue(dialog instanceof TilesStorageDialogFragment);
        ((RadioButton) dialog.getDialog().findViewById(R.id.default_radio)).setChecked(true);
        SettingsScreens.ok(dialog);

        File target = new File(context.getExternalFilesDir(null), "riwarasterdata");
        // The move finishes off the test thread, so the test polls until the stored basic dir
        // changes before checking that the file arrived and the source folder is gone.
        SettingsScreens.waitFor(() -> target.getPath().equals(StorageSettings.getBasicDir(context)));
        assertEquals(target.getPath(), StorageSettings.getBasicDir(context));
        assertTrue(new File(target, "0_0_0.png").isFile());
        assertFalse(source.exists());
    }

    @Test
    public void tilesStorageRefusesNonEmptyTarget() throws Exception {
        File source = new File(context.getFilesDir(), "tiles");
        source.mkdirs();
        prefs().edit().putString("de.garverex.bgm.basicdir", source.getPath()).commit();
        // A target folder that already holds a file must not receive the move.
        File target = new File(context.getExternalFilesDir(null), "riwarasterdata");
        target.mkdirs();
        write(new File(target, "other.txt"));

        SettingsFragment more = openMore();
        SettingsScreens.click(more, "de.garverex.bgm.basicdir");
        DialogFragment dialog = SettingsScreens.dialog(activity);
        ((RadioButton) dialog.getDialog().findViewById(R.id.default_radio)).setChecked(true);
        SettingsScreens.ok(dialog);

        // The expected toast is the Error and IsNotEmpty strings joined by one space; afterwards
        // the basic dir still points at the source.
        String refused = context.getString(R.string.Error) + " " + context.getString(R.string.IsNotEmpty);
        SettingsScreens.waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertEquals(source.getPath(), StorageSettings.getBasicDir(context));
    }

    @Test
    public void loadOptionsStoresFraction() {
        SettingsFragment more = openMore();
        SettingsScreens.click(more, "pref_tiles_load_fraction");
        DialogFragment dialog = SettingsScreens.dialog(activity);
        assertTrue(dialog instanceof TilesLoadOptionsDialogFragment);
        SeekBar seekBar = dialog.getDialog().findViewById(R.id.seekBarProgress);
        // The seek bar opens at 50, a fraction of 0.5; moving it to 30 stores 30/100 = 0.3 as a
        // float, compared with a small tolerance.
        assertEquals(50, seekBar.getProgress());
        seekBar.setProgress(30);
        SettingsScreens.ok(dialog);

        assertEquals(0.3f, prefs().getFloat("pref_tiles_load_fraction", 0f), 1e-6);
    }

    @Test
    public void heightSystemDisabledWithoutLocalProjects() {
        SettingsFragment more = openMore();
        // With no survey tables the height-system preference is disabled and its summary says no
        // project is synced.
        Preference heightSystem = more.findPreference(context.getString(R.string.pref_survey_height_system));
        assertFalse(heightSystem.isEnabled());
        assertEquals(context.getString(R.string.pref_is_no_project_synced), heightSystem.getSummary().toString());
        // no survey photos: the photo size is not offered
        assertNull(more.findPreference(context.getString(R.string.pref_photo_properties_key)));
    }

    /** Survey tables as a survey import leaves them: a project and two height systems. */
    private void surveyTables(boolean photos) {
        // Clears the static SurveyManager cache so lookups see the tables made here rather than
        // results from an earlier test.
        SurveyManager.clearCache();
        // Writes into the database named by SurveyManager.dbName, which the settings screens
        // query.
        FeatureProvider store = new FeatureProvider("map.0", SurveyManager.dbName);
        store.createFeatureStore(context, schema("so_vm_projekt_tbd", "value"));
        store.createFeatureStore(context, schema("so_vm_hoehensystem_tbd", "value"));
        // One project row and two height-system rows; the dialog lists the systems in insertion
        // order, so the second row sits at position 1.
        store.insertRow(context, "so_vm_projekt_tbd", Collections.<String, Object>singletonMap("value", "Kanal Nord"));
        store.insertRow(context, "so_vm_hoehensystem_tbd", Collections.<String, Object>singletonMap("value", "DHHN92"));
        store.insertRow(context, "so_vm_hoehensystem_tbd", Collections.<String, Object>singletonMap("value", "DHHN2016"));
        // The extra photo table is what makes the photo size preference appear.
        if (photos) store.createFeatureStore(context, schema("so_vm_punkte_foto", "bemerkung"));
    }

    /**
     * Builds a table schema with the given text column plus an active byte column, the shape every
     * survey table here uses.
     */
    private static FeatureSchema schema(String table, String column) {
        FeatureSchema schema = new FeatureSchema();
        schema.setSchemaName(table);
        schema.addAttribute(column, String.class);
        schema.addAttribute("active", Byte.class);
        return schema;
    }

    @Test
    public void heightSystemListsLocalSystems() {
        surveyTables(false);
        try {
            SettingsFragment more = openMore();
            SurveyHeightSystemPreference heightSystem = SettingsScreens.click(more, context.getString(R.string.pref_survey_height_system));
            assertTrue(heightSystem.isEnabled());
            DialogFragment dialog = SettingsScreens.dialog(activity);
            assertTrue(dialog instanceof HeightSystemDialogFragment);
            ListView list = ((AlertDialog) dialog.getDialog()).getListView();
            // Two entries, one per inserted height-system row.
            assertEquals(2, list.getAdapter().getCount());
            assertEquals("DHHN2016", list.getAdapter().getItem(1).toString());
            list.performItemClick(null, 1, 1);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();

            // The preference stores the system's id as a string; resolving that id through
            // SurveyManager must give back the chosen name, which also becomes the summary.
            String id = prefs().getString(context.getString(R.string.pref_survey_height_system), null);
            assertEquals("DHHN2016", SurveyManager.getHeightSystemName(context, Integer.valueOf(id)));
            assertEquals("DHHN2016", heightSystem.getSummary().toString());
        } finally {
            // Runs even when an assertion fails, so the cached tables never leak into later tests.
            SurveyManager.clearCache();
        }
    }

    @Test
    public void photoSizeOfferedWhenSurveyPhotosExist() {
        surveyTables(true);
        try {
            SettingsFragment more = openMore();
            ListPreference size = SettingsScreens.click(more, context.getString(R.string.pref_photo_properties_key));
            // The list starts at pref_photo_size_default; choosing position 2 stores "2048".
            assertEquals(context.getString(R.string.pref_photo_size_default), size.getValue());
            ((AlertDialog) SettingsScreens.dialog(activity).getDialog()).getListView().performItemClick(null, 2, 2);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            assertEquals("2048", prefs().getString(context.getString(R.string.pref_photo_properties_key), null));
        } finally {
            SurveyManager.clearCache();
        }
    }

    @Test
    public void passwordStoredEncryptedForAdminLogin() {
        SettingsFragment more = openMore();
        SettingsScreens.click(more, "de.riwa.con_adminpwd_key");
        DialogFragment dialog = SettingsScreens.dialog(activity);
        assertTrue(dialog instanceof EditPasswordDialogFragment);
        ((TextView) dialog.getDialog().findViewById(android.R.id.edit)).setText("geheim");
        SettingsScreens.ok(dialog);

        String stored = ConnectionManager.getAdminPassword(context);
        // The stored value must differ from the typed text yet decrypt back to it with
        // LegacyDesCipher.
        assertFalse("geheim".equals(stored));
        assertEquals("geheim", new LegacyDesCipher().decrypt(stored));
    }

    @Test
    public void deleteCacheRemovesMapFiles() throws IOException {
        // Two map cache files and one unrelated file; only the map files may be deleted.
        for (String name : new String[] {"1038.jmp", "1038.ser", "notes.txt"}) {
            write(new File(context.getFilesDir(), name));
        }
        SettingsFragment more = openMore();
        SettingsScreens.click(more, "pref_delete_cache");
        DialogFragment dialog = SettingsScreens.dialog(activity);
        assertTrue(dialog instanceof DeleteCacheDialogFragment);
        // The confirmation text is the pref_delete_cache_confirm string formatted with an empty
        // argument.
        assertEquals(context.getString(R.string.pref_delete_cache_confirm, ""),
                ((TextView) dialog.getDialog().findViewById(R.id.delete_cache_text)).getText().toString());
        SettingsScreens.ok(dialog);

        assertFalse(new File(context.getFilesDir(), "1038.jmp").exists());
        assertFalse(new File(context.getFilesDir(), "1038.ser").exists());
        assertTrue(new File(context.getFilesDir(), "notes.txt").exists());
        // Pressing OK also shows the success toast.
        assertEquals(context.getString(R.string.pref_delete_cache_success), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Writes three bytes so each fixture file exists and is not empty.
     */
    private static void write(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
    }
}
