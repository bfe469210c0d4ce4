package app.backup;

import coroutines.Continuation;

public interface BackupRepository
{
    /**
     * Returns the result through the continuation or directly; BaseRepository returns it directly
     * and never suspends.
     */
    Object queryBackup(String filePath, String name, Continuation<? super BackupResult> continuation);

    // Applies the default arguments selected by mask, then delegates to queryBackup.
    static Object queryBackupWithDefaults(BackupRepository $this, String filePath, String name, Continuation<? super BackupResult> continuation, int mask, Object dummy) {
        if (dummy != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: restore");
        }
        // Bit 0 of mask defaults filePath to an empty string, bit 1 defaults name to null; other
        // bits are ignored.
        if ((mask & 1) != 0) {
            filePath = "";
        }
        if ((mask & 2) != 0) {
            name = null;
        }
        return $this.queryBackup(filePath, name, continuation);
    }
}
