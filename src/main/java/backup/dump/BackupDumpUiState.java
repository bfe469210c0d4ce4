package backup.dump;

import h5.s_2;

import java.util.List;

import u5.h_2;
import u5.p_2;

public final class BackupDumpUiState {
    private final List<BackupDump> currentBackups;

    /**
     * The list is stored as given, without copying; hashCode requires it to be non-null.
     */
    public BackupDumpUiState(List<? extends BackupDump> currentBackups) {
        this.currentBackups = (List<BackupDump>) currentBackups;
    }

    /**
     * Passes mask 1, so a state built this way holds an empty list, never null.
     */
    public BackupDumpUiState() {
        this(null, 1, null);
    }

    // Bit 0 of the mask selects an empty list instead of the given one.
    public BackupDumpUiState(List list, int mask, h_2 marker) {
        this((mask & 1) != 0 ? s_2.k() : list);
    }

    public final List<BackupDump> getCurrentBackups() {
        return this.currentBackups;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BackupDumpUiState)) {
            return false;
        }
        return p_2.b(this.currentBackups, ((BackupDumpUiState) other).currentBackups);
    }

    @Override
    public int hashCode() {
        return this.currentBackups.hashCode();
    }

    @Override
    public String toString() {
        return "BackupDumpUiState(currentBackups=" + this.currentBackups + ")";
    }
}
