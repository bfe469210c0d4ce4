/*
 * Holds one backup file's URI, display name, type and creation time, plus a checked flag kept in
 * Compose snapshot state so that UI reading isChecked can observe setChecked changes. Equality,
 * hashing and toString use only the four constructor values, so two instances that differ just in
 * their checked flag compare equal.
 */
package backup.dump;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotStateKt;

import kotlin.jvm.internal.Intrinsics;

public final class BackupDumpData implements BackupDump {
    private final String displayName;
    private final String type;
    private final long dateCreated;
    /**
     * Starts false; under the structural equality policy, setting a value equal to the current one
     * does not count as a change.
     */
    private final MutableState checkedState;
    private final String uri;

    public BackupDumpData(String uriString, String name, String type, long dateCreated) {
        this.uri = uriString;
        this.displayName = name;
        this.type = type;
        this.dateCreated = dateCreated;
        this.checkedState = SnapshotStateKt.mutableStateOf(false, SnapshotStateKt.structuralEqualityPolicy());
    }

    @Override
    public boolean isChecked() {
        return ((Boolean) this.checkedState.getValue()).booleanValue();
    }

    @Override
    public void setChecked(boolean checked) {
        this.checkedState.setValue(checked);
    }

    @Override
    public long getDateCreated() {
        return this.dateCreated;
    }

    @Override
    public String getUri() {
        return this.uri;
    }

    @Override
    public String getName() {
        return this.displayName;
    }

    @Override
    public String getType() {
        return this.type;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BackupDumpData)) {
            return false;
        }
        BackupDumpData data = (BackupDumpData) other;
        if (!Intrinsics.areEqual(this.uri, data.uri)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.displayName, data.displayName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.type, data.type)) {
            return false;
        }
        return this.dateCreated == data.dateCreated;
    }

    @Override
    public int hashCode() {
        // Combines the four fields with the usual 31 multiplier, in the same order equals compares
        // them; the checked flag is left out, so toggling a selection keeps the hash stable inside
        // sets and maps.
        return ((this.uri.hashCode() * 31 + this.displayName.hashCode()) * 31 + this.type.hashCode()) * 31 + Long.hashCode(this.dateCreated);
    }

    @Override
    public String toString() {
        return "BackupDumpData(uriString=" + this.uri + ", name=" + this.displayName + ", type=" + this.type + ", dateCreated=" + this.dateCreated + ")";
    }
}
