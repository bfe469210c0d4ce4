package app.backup;

public interface BackupRepository
{
    /**
     * Returns the result directly; callers run it off the main thread.
     */
    BackupResult queryBackup(String filePath, String name);

    // Applies the default arguments selected by mask, then delegates to queryBackup.
    static BackupResult queryBackupWithDefaults(BackupRepository $this, String filePath, String name, int mask, Object dummy) {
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
        return $this.queryBackup(filePath, name);
    }
}
