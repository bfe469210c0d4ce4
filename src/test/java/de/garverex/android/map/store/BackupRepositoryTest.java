/*
 * Replaces the spatial provider's authority with RowProvider, a stub whose query returns whatever
 * cursor the static answer field holds. This checks FileBackupRepository's reading of the
 * provider's reply on its own. The tests feed rows with different column sets. When an
 * errorMessage column is present, its text is the result even when path columns are also filled. A
 * row lacking required columns, a cursor with no rows and a null cursor all give a Failure with an
 * empty message. The answer is reset before each test because the field is static.
 */
package de.garverex.android.map.store;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import app.backup.BackupResult;
import app.backup.FileBackupRepository;

import de.garverex.android.contentprovider.SpatialContentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** How the backup repositories read the provider's answer row. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackupRepositoryTest {

    /** Answers every query of the provider's authority with the row the test sets. */
    public static class RowProvider extends ContentProvider {
        /**
         * Static so the tests can set it while the instance is created by Robolectric; it is
         * returned as is, including null.
         */
        static Cursor answer;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return answer;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Built from the application's resolver, so its queries reach whatever provider is registered
     * for the authority below.
     */
    final FileBackupRepository repo = new FileBackupRepository(RuntimeEnvironment.getApplication().getContentResolver());

    @Before
    public void provider() {
        RowProvider.answer = null;
        // Registering under SpatialContentProvider's authority routes every repository query to
        // the stub.
        Robolectric.setupContentProvider(RowProvider.class, SpatialContentProvider.CONTENT_URI.getAuthority());
    }

    /**
     * With no values the cursor has columns but no rows, which models an empty reply.
     */
    static Cursor row(String[] columns, Object... values) {
        MatrixCursor cursor = new MatrixCursor(columns);
        if (values.length > 0) cursor.addRow(values);
        return cursor;
    }

    static String error(BackupResult result) {
        // The cast fails the test whenever a Success is returned where a Failure is expected.
        return ((BackupResult.Failure) result).getError();
    }

    @Test
    public void errorColumnWinsOverPath() {
        // Both the path and the id are present, yet the error message decides the result.
        RowProvider.answer = row(new String[]{"backupDir", "backupId", "errorMessage"}, "Download/RIWA/Backups/7", 7, "disk full");
        assertEquals("disk full", error(repo.queryBackupDir("pw")));
        RowProvider.answer = row(new String[]{"fileDir", "errorMessage"}, "/data/velvidex.sqlite", "Wrong Password for file: x");
        assertEquals("Wrong Password for file: x", error(repo.queryBackup("", "pw")));
    }

    @Test
    public void incompleteOrMissingRowFailsWithoutMessage() {
        // backupDir alone, without backupId, is not enough for a Success, and no message is
        // invented.
        RowProvider.answer = row(new String[]{"backupDir"}, "Download/RIWA/Backups/7");
        assertEquals("", error(repo.queryBackupDir("pw")));
        RowProvider.answer = row(new String[]{"fileDir"});
        assertEquals("", error(repo.queryBackup("", "pw")));
        // A null cursor is handled like an empty one: a Failure with an empty message.
        RowProvider.answer = null;
        assertEquals("", error(repo.queryBackupDir("pw")));
    }
}
