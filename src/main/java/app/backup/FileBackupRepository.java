/*
 * Supplies fixed database paths to the base repository's provider queries and keeps no state
 * beyond the resolver.
 */
package app.backup;

import android.content.ContentResolver;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public final class FileBackupRepository extends BaseRepository
{
    public FileBackupRepository(ContentResolver contentResolver)
    {
        super(contentResolver);
        Intrinsics.checkNotNullParameter(contentResolver, "contentResolver");
    }

    @Override
    public String buildBackupPath(final String filePath)
    {
        String separator = File.separator;
        String prefix = "$backup" + separator + "$database";
        // Backing up "a.db" gives "$backup/$database/a.db"; a null filePath yields the bare
        // prefix.
        return filePath != null ? prefix + separator + filePath : prefix;
    }

    @Override
    public String buildRestorePath(String filePath, String fileDir)
    {
        Intrinsics.checkNotNullParameter(filePath, "filePath");
        String separator = File.separator;
        String prefix = "$restore" + separator + "$database";
        // Only fileDir extends the prefix: "y" gives "$restore/$database/y", and null leaves
        // "$restore/$database".
        return fileDir != null ? prefix + separator + fileDir : prefix;
    }
}
