package backup.dump;

import java.util.List;

public interface BackupDumpSource {
    List<? extends BackupDump> listBackups();
    /**
     * Failure shows only in the return value; the loader turns exceptions into false.
     */
    boolean deleteBackup(BackupDump backupDump);
}
