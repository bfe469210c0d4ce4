/*
 * Immutable holder of the backup list shown on screen, compared and hashed by that list; the
 * no-argument constructor starts with an empty list through the masked constructor.
 */
package backup.dump;

import kotlin.collections.CollectionsKt;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class BackupDumpUiState {
    private final List<BackupDump> currentBackups;

    public BackupDumpUiState(List<? extends BackupDump> currentBackups) {
        // Stored without a copy, so later changes to a mutable list show through
        // getCurrentBackups.
        this.currentBackups = (List<BackupDump>) currentBackups;
    }

    public BackupDumpUiState() {
        // Mask 1 sets bit 0, so the null list is replaced by an empty one.
        this(null, 1, null);
    }

    // Bit 0 of the mask selects an empty list instead of the given one.
    public BackupDumpUiState(List list, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? CollectionsKt.emptyList() : list);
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
        return Intrinsics.areEqual(this.currentBackups, ((BackupDumpUiState) other).currentBackups);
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
