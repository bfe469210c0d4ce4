/*
 * Drives the backup screen under Robolectric, starting each time from the data management screen's
 * button. Setup registers a MediaStore downloads provider, starts the spatial content provider and
 * creates a feature store holding one point. The first button creates a password-protected archive
 * in Download/RIWA/Backups, the second creates one and shares it, and the third restores.
 * Background work is waited for with await, which alternates main looper runs with short real
 * sleeps. restoreWith copies a backup to the restore path and adds a second point, so a successful
 * restore shows as the count dropping from 2 to 1.
 */
package de.garverex.android.applib.backup.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import app.backup.dialog.BackupRestoreDialog;
import app.feature2.FeatureProvider;
import app.util.FileNames;

import de.garverex.android.contentprovider.SpatialContentProvider;
import de.garverex.android.map.R;
import de.garverex.android.map.store.SpatialProviderFeatureTest;
import de.garverex.android.map.ui.DatamanagementActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import mediastore.DownloadsProvider;

import net.lingala.zip4j.core.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The backup screen as the data management screen opens it: create, share and restore a database backup. */
@RunWith(RobolectricTestRunner.class)
public class BackupScreenTest {

    final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Shared by setup and the restore tests, which count its rows to see whether a restore
     * happened.
     */
    final FeatureProvider store = new FeatureProvider("map.0", "1038_1018");

    @Before
    public void database() {
        // Registers the downloads provider under the MediaStore authority, so backups written to
        // and shared from Downloads resolve to content URIs.
        Robolectric.setupContentProvider(DownloadsProvider.class, "media");
        // Acquiring a client once makes the spatial provider start before the feature store is
        // created on it.
        ctx.getContentResolver().acquireContentProviderClient(SpatialContentProvider.CONTENT_URI).close();
        store.createFeatureStore(ctx, SpatialProviderFeatureTest.pointSchema());
        // One point is the baseline that a restore must bring back.
        store.insertRow(ctx, SpatialProviderFeatureTest.TABLE, SpatialProviderFeatureTest.point("A", 1, 1));
    }

    /** Data management → "Backup/Restore" button → the intent that starts the backup screen. */
    static BackupDatamanagementActivity openFromDataManagement() {
        DatamanagementActivity data = Robolectric.buildActivity(DatamanagementActivity.class).setup().get();
        // the buttons ignore clicks within a second of the last one
        ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
        data.findViewById(R.id.backupRestoreButton).performClick();
        // The click only records the intent; the test starts the backup screen from that same
        // intent, so its extras reach the screen.
        Intent started = shadowOf(data).getNextStartedActivity();
        assertEquals(BackupDatamanagementActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(BackupDatamanagementActivity.class, started).setup().get();
    }

    static File backupDir() {
        // Where the tests look for archives; the success toast must name the same path.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "RIWA/Backups");
    }

    /**
     * Polls for up to 20 s of real time and fails with "timed out" after that. Each round runs the
     * main looper and sleeps 20 ms so that background threads can get on. The final idle runs
     * whatever the last background step posted.
     */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            SystemClock.sleep(0);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Presses a button, types the passwords into the dialog that opens and presses OK. */
    static BackupRestoreDialog typePassword(BackupDatamanagementActivity activity, String first, String second) {
        // Runs the main looper first so that the dialog fragment shown by the button click is
        // attached and can be found by its tag.
        ShadowLooper.idleMainLooper();
        BackupRestoreDialog dialog = (BackupRestoreDialog) activity.getSupportFragmentManager().findFragmentByTag("backup&restore");
        assertNotNull(dialog);
        dialog.firstInput.setText(first);
        // Restore passes null because its dialog is filled with only one password.
        if (second != null) dialog.secondInput.setText(second);
        ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    @Test
    public void createBackupWritesPasswordZip() throws Exception {
        BackupDatamanagementActivity activity = openFromDataManagement();
        activity.findViewById(R.id.firstButton).performClick();
        typePassword(activity, "secret1", "secret1");
        // The screen finishes once the backup is written, so finishing marks the end of the
        // background work.
        await(activity::isFinishing);

        String[] names = backupDir().list();
        assertEquals(1, names.length);
        // One archive, named riwa_db- followed by a four-digit year, four two-digit fields joined
        // by dashes, and .zip.
        assertTrue(names[0], names[0].matches("riwa_db-\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.zip"));
        ZipFile zip = new ZipFile(new File(backupDir(), names[0]));
        // The archive only extracts with the password typed in the dialog, and it must hold a
        // non-empty velvidex.sqlite.
        zip.setPassword("secret1");
        File out = new File(ctx.getCacheDir(), "unzipped");
        zip.extractAll(out.getAbsolutePath());
        assertTrue(new File(out, "velvidex.sqlite").length() > 0);
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("Download/RIWA/Backups"));
    }

    @Test
    public void shortOrUnequalPasswordKeepsDialog() {
        BackupDatamanagementActivity activity = openFromDataManagement();
        activity.findViewById(R.id.firstButton).performClick();
        // Four characters are rejected, and the dialog stays open for another try.
        BackupRestoreDialog dialog = typePassword(activity, "abcd", "abcd");
        assertEquals(activity.getString(R.string.passwordTooShort), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.getDialog().isShowing());
        ShadowToast.reset();
        // Unequal passwords are expected to show the same passwordTooShort message and to keep the
        // dialog open.
        typePassword(activity, "secret1", "secret2");
        assertEquals(activity.getString(R.string.passwordTooShort), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.getDialog().isShowing());
        assertFalse(activity.isFinishing());
        // Checks that no archive was written; the existence check comes first because list() on a
        // missing directory gives null.
        assertFalse(backupDir().exists() && backupDir().list().length > 0);
    }

    @Test
    public void createAndShareOpensChooser() {
        BackupDatamanagementActivity activity = openFromDataManagement();
        // an app that takes the shared archive
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND), new android.content.pm.ResolveInfo() {{
            activityInfo = new android.content.pm.ActivityInfo();
            activityInfo.packageName = "mail";
            activityInfo.name = "mail.Send";
        }});
        activity.findViewById(R.id.secondButton).performClick();
        typePassword(activity, "secret1", "secret1");
        // Sharing does not finish the screen, so the wait is for the chooser start to be recorded
        // instead.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, inner.getAction());
        android.net.Uri stream = inner.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream must be a MediaStore Downloads item with a real row id, not a file
        // path.
        assertTrue(stream.toString(), stream.toString().startsWith(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/"));
        assertTrue(ContentUris.parseId(stream) > 0);
    }

    /** A backup made here, copied to restore.zip, then the database changed and restored from it. */
    private BackupDatamanagementActivity restoreWith(String password) throws Exception {
        // After this call the backup directory must hold at least one file, because the copy below
        // takes its first entry.
        new app.backup.FileBackupRepository(ctx.getContentResolver()).queryBackupDir("secret1");
        Files.copy(new File(backupDir(), backupDir().list()[0]).toPath(), new File(FileNames.getRestoreZipPath(ctx)).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // Adds a second point after the backup was made, so a restore is visible as the count
        // returning from 2 to 1.
        store.insertRow(ctx, SpatialProviderFeatureTest.TABLE, SpatialProviderFeatureTest.point("B", 2, 2));
        assertEquals(2, store.countFeatures(ctx, SpatialProviderFeatureTest.TABLE));

        BackupDatamanagementActivity activity = openFromDataManagement();
        activity.findViewById(R.id.thirdButton).performClick();
        ShadowLooper.idleMainLooper();
        // With restore.zip present, the restore button first opens a list dialog; item 0 is
        // picked, then the password dialog follows, then a confirmation dialog.
        androidx.appcompat.app.AlertDialog options = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = options.getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        typePassword(activity, password, null);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The restore may still be running when this returns, so callers await its result.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return activity;
    }

    @Test
    public void restoreZipReplacesDatabase() throws Exception {
        BackupDatamanagementActivity activity = restoreWith("secret1");
        await(activity::isFinishing);
        assertEquals(1, store.countFeatures(ctx, SpatialProviderFeatureTest.TABLE));
    }

    @Test
    public void wrongRestorePasswordShowsError() throws Exception {
        BackupDatamanagementActivity activity = restoreWith("wrong");
        // A wrong password ends with a toast, not with the screen finishing, so the wait is for
        // the toast.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("Wrong Password for file"));
        assertFalse(activity.isFinishing());
        // The database still holds both points, so nothing was replaced.
        assertEquals(2, store.countFeatures(ctx, SpatialProviderFeatureTest.TABLE));
    }

    @Test
    public void noRestoreZipOpensDumpScreen() {
        // No restore.zip is prepared here, so the third button starts the dump restore screen
        // directly instead of showing dialogs.
        BackupDatamanagementActivity activity = openFromDataManagement();
        activity.findViewById(R.id.thirdButton).performClick();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BackupDumpRestoreActivity.class.getName(), started.getComponent().getClassName());
        HashMap<?, ?> names = (HashMap<?, ?>) started.getSerializableExtra("namespace_filter_and_names");
        assertEquals(2, names.size());
    }
}
