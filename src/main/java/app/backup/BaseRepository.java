/*
 * Runs backup and restore lookups against a content provider and leaves only the path strings to
 * subclasses. Each query asks the subclass for a path and URI-encodes it as one segment appended
 * to SpatialContentProvider.CONTENT_URI. It then queries through the shared ContentResolver and
 * turns the first row of the cursor into a BackupResult. The cursor is closed once the result is
 * chosen. queryBackup serves restores and queryBackupDir serves backups.
 */
package app.backup;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import de.garverex.android.contentprovider.SpatialContentProvider;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class BaseRepository implements BackupRepository
{

    public static final BaseRepository.Companion Companion = new BaseRepository.Companion((DefaultConstructorMarker) null);

    public static final int poolSize;

    private final ContentResolver resolver;

    static {
        poolSize = 8;
    }

    public BaseRepository(ContentResolver contentResolver)
    {
        Intrinsics.checkNotNullParameter(contentResolver, "contentResolver");
        this.resolver = contentResolver;
    }

    // Queries the provider for a backup path; an "errorMessage" column yields a Failure.
    static BackupResult doQueryBackupDir(BaseRepository repository, String filePath) {
        String path = repository.buildBackupPath(filePath);
        // Uri.encode escapes the separators, so the whole built path travels as a single path
        // segment; projection, selection and sort are all null, leaving the columns to the
        // provider.
        Cursor cursor = repository.resolver.query(Uri.withAppendedPath(SpatialContentProvider.CONTENT_URI, Uri.encode(path)), null, null, null, null);
        BackupResult result;
        // A null cursor, or one with no rows, becomes a Failure with an empty error; only the
        // first row is ever read.
        if (cursor != null && cursor.moveToFirst()) {
            int dirIndex = cursor.getColumnIndex("backupDir");
            int idIndex = cursor.getColumnIndex("backupId");
            int errorIndex = cursor.getColumnIndex("errorMessage");
            // The error column is checked first, so a row that carries both an error and a backup
            // directory still yields a Failure.
            if (errorIndex != -1) {
                String error = cursor.getString(errorIndex);
                Intrinsics.checkNotNull(error);
                result = new BackupResult.Failure(error);
            } else if (dirIndex != -1 && idIndex != -1) {
                // Success is built only when both backupDir and backupId exist; if either column
                // is absent, the row falls through to a Failure with an empty error.
                String dir = cursor.getString(dirIndex);
                int id = cursor.getInt(idIndex);
                Intrinsics.checkNotNull(dir);
                result = new BackupResult.Success(dir, id);
            } else {
                result = new BackupResult.Failure("");
            }
        } else {
            result = new BackupResult.Failure("");
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    // Queries the provider for a restore path; an "errorMessage" column yields a Failure.
    static BackupResult doQueryBackup(BaseRepository repository, String filePath, String fileDir) {
        String path = repository.buildRestorePath(filePath, fileDir);
        Cursor cursor = repository.resolver.query(Uri.withAppendedPath(SpatialContentProvider.CONTENT_URI, Uri.encode(path)), null, null, null, null);
        BackupResult result;
        if (cursor != null && cursor.moveToFirst()) {
            int dirIndex = cursor.getColumnIndex("fileDir");
            int errorIndex = cursor.getColumnIndex("errorMessage");
            if (errorIndex != -1) {
                String error = cursor.getString(errorIndex);
                Intrinsics.checkNotNull(error);
                result = new BackupResult.Failure(error);
            } else if (dirIndex != -1) {
                String dir = cursor.getString(dirIndex);
                Intrinsics.checkNotNull(dir);
                // Restore rows carry no id column, so mask 2 makes the stored id Integer.MIN_VALUE
                // rather than the 0 passed here.
                result = new BackupResult.Success(dir, 0, 2, null);
            } else {
                result = new BackupResult.Failure("");
            }
        } else {
            result = new BackupResult.Failure("");
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * The interface's second argument is used as the restore sub-directory and may be null.
     */
    @Override
    public BackupResult queryBackup(String filePath, String fileDir) {
        return doQueryBackup(this, filePath, fileDir);
    }

    public BackupResult queryBackupDir(String filePath) {
        return doQueryBackupDir(this, filePath);
    }

    public abstract String buildBackupPath(String filePath);

    public abstract String buildRestorePath(String filePath, String fileDir);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
