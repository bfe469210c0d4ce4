/*
 * Runs backup and restore end to end against a real feature store. FileBackupRepository writes a
 * password-protected zip of the whole database into the Downloads backup folder and restores it
 * from the restore zip path. DumpRepository writes and restores an SQL dump of one namespace only.
 * Before each test, DownloadsProvider is registered under the "media" authority, and the point
 * table is created in namespace 1038_1018 with one row "A". Every assertion about restores
 * therefore compares against a one-row starting state. onlyBackup requires that the backup folder
 * holds exactly one file.
 */
package de.garverex.android.map.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import app.backup.BackupResult;
import app.backup.DumpRepository;
import app.backup.FileBackupRepository;
import app.config.AppSettingsImpl;
import app.feature2.FeatureProvider;
import app.util.FileNames;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import mediastore.DownloadsProvider;

import net.lingala.zip4j.core.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Backup and restore commands of the provider, called through the backup repositories. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackupCommandTest {

    final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Same namespace as SpatialProviderFeatureTest's store, so the shared pointSchema and point
     * fixtures apply here.
     */
    final FeatureProvider store = new FeatureProvider("map.0", "1038_1018");

    @Before
    public void mediaStore() {
        Robolectric.setupContentProvider(DownloadsProvider.class, "media");
        store.createFeatureStore(ctx, SpatialProviderFeatureTest.pointSchema());
        store.insertRow(ctx, SpatialProviderFeatureTest.TABLE, SpatialProviderFeatureTest.point("A", 1, 1));
    }

    static File backupFile(String name) {
        // Called with an empty name, this gives the backup folder itself, which onlyBackup lists.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "RIWA/Backups/" + name);
    }

    @Test
    public void databaseBackupAndRestore() throws Exception {
        FileBackupRepository repo = new FileBackupRepository(ctx.getContentResolver());
        // The returned path is relative to the storage root and ends in the backup id, as the next
        // two assertions check.
        BackupResult.Success backup = (BackupResult.Success) repo.queryBackupDir("secret");
        assertTrue(backup.getPath(), backup.getPath().startsWith("Download/RIWA/Backups/"));
        assertEquals(backup.getPath(), "Download/RIWA/Backups/" + backup.getId());

        File archive = backupFile(onlyBackup());
        ZipFile zip = new ZipFile(archive);
        // The archive must be encrypted; the extraction only succeeds once the same password is
        // set.
        assertTrue(zip.isEncrypted());
        zip.setPassword("secret");
        zip.extractAll(new File(ctx.getCacheDir(), "check").getAbsolutePath());
        assertTrue(new File(ctx.getCacheDir(), "check/velvidex.sqlite").isFile());

        // An empty backup name below restores from this restore zip path, so the archive is copied
        // there first.
        Files.copy(archive.toPath(), new File(FileNames.getRestoreZipPath(ctx)).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Row "B" is added after the backup, so a count of 1 after the restore shows the database
        // was replaced, not merged.
        store.insertRow(ctx, SpatialProviderFeatureTest.TABLE, SpatialProviderFeatureTest.point("B", 2, 2));
        assertEquals(2, store.countFeatures(ctx, SpatialProviderFeatureTest.TABLE));

        assertTrue(repo.queryBackup("", "secret") instanceof BackupResult.Success);
        assertEquals(1, store.countFeatures(ctx, SpatialProviderFeatureTest.TABLE));
    }

    @Test
    public void dumpAndRestoreNamespace() {
        FeatureProvider other = new FeatureProvider("map.0", "9_9");
        // The other namespace's table exists before the dump is taken, so the dump's scope can be
        // checked afterwards.
        other.createFeatureStore(ctx, SpatialProviderFeatureTest.pointSchema());
        DumpRepository repo = new DumpRepository(ctx.getContentResolver(), settings());
        BackupResult.Success dump = (BackupResult.Success) repo.queryBackupDir("pw");
        // After the dump, the other namespace gains a row and the own table is emptied: the
        // restore must bring back "A" and must leave "O".
        other.insertRow(ctx, SpatialProviderFeatureTest.TABLE, SpatialProviderFeatureTest.point("O", 1, 1));
        store.deleteFeatures(ctx, SpatialProviderFeatureTest.TABLE, "all");
        assertEquals(0, store.countFeatures(ctx, SpatialProviderFeatureTest.TABLE));

        String name = onlyBackup();
        // The dump's file name carries the namespace prefix of the settings' keys.
        assertTrue(name, name.startsWith("riwa_sql-ns1038_1018-"));
        assertTrue(repo.queryBackup(name, "pw") instanceof BackupResult.Success);
        assertEquals(1, store.countFeatures(ctx, SpatialProviderFeatureTest.TABLE));
        // tables of other namespaces are not in the dump, so the restore leaves them alone
        assertEquals(1, other.countFeatures(ctx, SpatialProviderFeatureTest.TABLE));
        assertTrue(dump.getId() > 0);
    }

    @Test
    public void wrongPasswordGivesErrorMessage() {
        DumpRepository repo = new DumpRepository(ctx.getContentResolver(), settings());
        repo.queryBackupDir("pw");
        BackupResult result = repo.queryBackup(onlyBackup(), "wrong");
        // A wrong password yields a Failure, not an exception; the cast fails the test if a
        // Success comes back.
        assertTrue(((BackupResult.Failure) result).getError().contains("Wrong Password for file"));
    }

    static AppSettingsImpl settings() {
        // The arguments are positional; 1038, 1018 and "map.0" are the same values as the store
        // under test, and the dump name reflects them.
        return new AppSettingsImpl(-200, 1038, 1018, 0, -1, "survey", -1, -1, "map.0",
                null, null, null, null, null, null, null);
    }

    static String onlyBackup() {
        // Asserts exactly one entry, so each test must create one backup before calling this.
        String[] names = backupFile("").list();
        assertEquals(1, names.length);
        return names[0];
    }
}
