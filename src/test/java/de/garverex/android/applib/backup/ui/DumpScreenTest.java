/*
 * Robolectric tests of BackupDumpRestoreActivity, run against real document and media providers.
 * Each test writes one-byte placeholder zips into the public Downloads backup folder. It then
 * opens the activity with a namespace-to-name map, with or without a persisted tree grant, and
 * drives the Compose UI through the ComposeScreen helpers. Finally it checks the files, started
 * intents and grants. The developer menu is only reachable after developerOptions, and an open
 * menu popup must be stepped frame by frame and closed again before the test ends. Asynchronous
 * work such as a restore is polled with await.
 */
package de.garverex.android.applib.backup.ui;

import static de.garverex.android.applib.backup.ui.ComposeScreen.button;
import static de.garverex.android.applib.backup.ui.ComposeScreen.click;
import static de.garverex.android.applib.backup.ui.ComposeScreen.find;
import static de.garverex.android.applib.backup.ui.ComposeScreen.iconButtons;
import static de.garverex.android.applib.backup.ui.ComposeScreen.idle;
import static de.garverex.android.applib.backup.ui.ComposeScreen.step;
import static de.garverex.android.applib.backup.ui.ComposeScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;

import app.backup.DumpRepository;
import app.config.AppSettingsImpl;
import app.feature2.FeatureProvider;

import de.garverex.android.contentprovider.SpatialContentProvider;
import de.garverex.android.map.R;
import de.garverex.android.map.store.SpatialProviderFeatureTest;

import documents.ExternalStorageProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mediastore.DownloadsProvider;

import androidx.compose.ui.semantics.SemanticsProperties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The dump screen: list, restore, delete and share the SQL dumps of Downloads/RIWA/Backups. */
@RunWith(RobolectricTestRunner.class)
public class DumpScreenTest {

    /**
     * The backup folder as a document tree Uri. open persists a grant on it, the picker tests
     * compare against it, and shared Uris must carry its document id prefix.
     */
    static final Uri TREE = DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:Download/RIWA/Backups");
    /**
     * Both read and write bits, because takePersistableUriPermission persists exactly the flags
     * passed.
     */
    static final int RW = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    /**
     * Appears both in dump file names ("riwa_sql-ns" + NAMESPACE + ...) and as the key of the
     * activity's filter map, so files built from it are listed.
     */
    static final String NAMESPACE = "1038_1018";

    final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Uses the same namespace as the dumps, so the restore test can fill, dump, empty and recount
     * a table in the store the activity restores into.
     */
    final FeatureProvider store = new FeatureProvider("map.0", NAMESPACE);

    @Before
    public void providers() {
        // Registered before every test so the activity can list and share files through the
        // Downloads media provider and the external storage document provider.
        Robolectric.setupContentProvider(DownloadsProvider.class, "media");
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
        // Acquiring and closing a client makes Robolectric create the spatial provider now, so its
        // database exists before any dump is written or restored.
        ctx.getContentResolver().acquireContentProviderClient(SpatialContentProvider.CONTENT_URI).close();
    }

    static File backupDir() {
        // Creates the folder when missing. Every call returns the same path, so tests and the
        // activity see the same directory.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "RIWA/Backups");
        dir.mkdirs();
        return dir;
    }

    static File file(String name) throws IOException {
        File file = new File(backupDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A single byte, so the file exists and is not empty. The content is not a real
            // archive, which is enough for listing, deleting and sharing.
            out.write(1);
        }
        return file;
    }

    /** Opened as the backup screen does: with the namespace filter, the folder grant already held. */
    BackupDumpRestoreActivity open(boolean granted) {
        // Without the grant the activity shows its folder access dialog instead, which
        // folderDialogLaunchesPickerAndPersistsGrant relies on.
        if (granted) ctx.getContentResolver().takePersistableUriPermission(TREE, RW);
        HashMap<String, String> names = new HashMap<>();
        names.put(NAMESPACE, "Survey");
        Intent intent = new Intent(ctx, BackupDumpRestoreActivity.class).putExtra("namespace_filter_and_names", names);
        // setup runs the activity up to resumed; idle then lets the first composition and the
        // folder listing finish before the test looks at the screen.
        ActivityController<BackupDumpRestoreActivity> controller = Robolectric.buildActivity(BackupDumpRestoreActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    static void developerOptions() {
        // Turns on the secure developer setting; without it only two icon buttons exist, as
        // menuHiddenWithoutDeveloperSetting checks.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "development_settings_enabled", 1);
    }

    /**
     * Opens the developer menu (the icon after back and share). While its popup is shown, it polls
     * its place on screen every frame, so the looper never idles: the popup is run task by task, and
     * is closed and idled before the test ends (Compose's main dispatcher outlives the test's looper).
     */
    static void openMenu() {
        // Index 2 is the third icon button: 0 is back and 1 is share.
        tap(iconButtons().get(2));
        step(ComposeScreen::popupShown);
    }

    /** Presses an entry (or with 0 the menu icon again) and runs until the popup is gone. */
    static void menu(int entry) {
        // For entry 0 the popup must already be open; the tap on the menu icon then closes it.
        if (entry != 0) openMenu();
        tap(entry != 0 ? button(RuntimeEnvironment.getApplication().getString(entry)) : iconButtons().get(2));
        // step instead of idle, because the shown popup keeps the looper busy; only once it is
        // gone does idle drain the rest.
        step(() -> !ComposeScreen.popupShown());
        idle();
    }

    static boolean enabled(int entry) {
        // An entry counts as enabled when its semantics config lacks the Disabled property.
        return !button(RuntimeEnvironment.getApplication().getString(entry)).getConfig().contains(SemanticsProperties.INSTANCE.getDisabled());
    }

    @Test
    public void listsDumpsOfKnownNamespaces() throws IOException {
        file("riwa_sql-ns" + NAMESPACE + "-2026-01-02.zip");
        // Does not match the namespace pattern, so it must stay off the list.
        file("holiday.zip");
        open(true);
        assertNotNull(find("riwa_sql-ns" + NAMESPACE + "-2026-01-02.zip"));
        assertNull(find("holiday.zip"));
    }

    @Test
    public void menuHiddenWithoutDeveloperSetting() {
        open(true);
        // back and share only
        assertEquals(2, iconButtons().size());
    }

    @Test
    public void restoreAsksPasswordThenRestores() {
        store.createFeatureStore(ctx, SpatialProviderFeatureTest.pointSchema());
        // One row in the table, so after the dump, delete and restore the count must be back at 1.
        store.insertRow(ctx, SpatialProviderFeatureTest.TABLE, SpatialProviderFeatureTest.point("A", 1, 1));
        new DumpRepository(ctx.getContentResolver(), new AppSettingsImpl(-200, 1038, 1018, 0, -1, "survey", -1, -1, "map.0",
                null, null, null, null, null, null, null)).queryBackupDir("pw");
        // Empties the table after the dump, so only a successful restore can bring the row back.
        store.deleteFeatures(ctx, SpatialProviderFeatureTest.TABLE, "all");
        // The folder holds just the dump written above here, so the first entry is it.
        String name = backupDir().list()[0];
        developerOptions();
        BackupDumpRestoreActivity activity = open(true);

        click(name);
        menu(R.string.restore_title);
        // The first OK confirms the restore; only then does the password dialog appear.
        click("OK");
        await(() -> find(activity.getString(R.string.password_title)) != null);
        ComposeScreen.type("pw");
        click("OK");
        // The restore runs asynchronously, so the success text is polled until it shows.
        await(() -> find(activity.getString(R.string.restoreSuccess)) != null);
        assertEquals(1, store.countFeatures(ctx, SpatialProviderFeatureTest.TABLE));
    }

    @Test
    public void deleteSelectedRemovesFile() throws IOException {
        File dump = file("riwa_sql-ns" + NAMESPACE + "-2026-01-02.zip");
        File other = file("riwa_sql-ns" + NAMESPACE + "-2026-01-03.zip");
        developerOptions();
        open(true);
        // Only the first dump is selected; the second must survive both on disk and in the list.
        click(dump.getName());
        menu(R.string.delete_title);
        click("OK");
        assertFalse(dump.exists());
        assertTrue(other.exists());
        assertNull(find(dump.getName()));
        assertNotNull(find(other.getName()));
    }

    @Test
    public void menuEntriesFollowSelection() throws IOException {
        String first = file("riwa_sql-ns" + NAMESPACE + "-2026-01-02.zip").getName();
        String second = file("riwa_sql-ns" + NAMESPACE + "-2026-01-03.zip").getName();
        developerOptions();
        open(true);
        click(first);
        // Two dumps selected, so restore, which needs exactly one, must be disabled.
        click(second);
        openMenu();
        // restore takes exactly one dump, delete any number; choosing the folder needs none
        assertFalse(enabled(R.string.restore_title));
        assertTrue(enabled(R.string.delete_title));
        assertTrue(enabled(R.string.folder_access_title));
        // Closes the popup, which would otherwise keep polling every frame after the test.
        menu(0);
    }

    @Test
    public void shareSelectedSendsUris() throws IOException {
        File dump = file("riwa_sql-ns" + NAMESPACE + "-2026-01-02.zip");
        file("riwa_sql-ns" + NAMESPACE + "-2026-01-03.zip");
        BackupDumpRestoreActivity activity = open(true);
        click(dump.getName());
        // Index 1 is the share icon.
        click(iconButtons().get(1));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("application/zip", send.getType());
        // The receiver needs the read grant to open the shared Uris.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Two dumps exist but only the clicked one is shared.
        assertEquals(1, uris.size());
        // The document id is the folder's id, a slash and the file name.
        assertEquals("primary:Download/RIWA/Backups/" + dump.getName(), DocumentsContract.getDocumentId(uris.get(0)));
    }

    @Test
    public void folderDialogLaunchesPickerAndPersistsGrant() throws IOException {
        file("riwa_sql-ns" + NAMESPACE + "-2026-01-02.zip");
        BackupDumpRestoreActivity activity = open(false);
        assertNotNull(find(activity.getString(R.string.folder_access_title)));
        click("OK");
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        assertEquals(TREE, picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        // Simulates the picker returning TREE; the activity is expected to persist the grant it
        // receives.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(TREE));
        idle();
        List<android.content.UriPermission> grants = ctx.getContentResolver().getPersistedUriPermissions();
        assertEquals(1, grants.size());
        assertEquals(TREE, grants.get(0).getUri());
    }

    @Test
    public void menuChoosesFolderAgain() {
        developerOptions();
        BackupDumpRestoreActivity activity = open(true);
        // The menu offers the picker again even while a grant is held, starting at the same
        // folder.
        menu(R.string.folder_access_title);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        assertEquals(TREE, picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
    }

    static void await(java.util.function.BooleanSupplier done) {
        // A 20-second deadline; the condition is checked first, so one that already holds returns
        // without idling.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            // Fails the test with "timed out" once the deadline passes and the condition still
            // does not hold.
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }
}
