/*
 * Models restore progress as a small closed set of states. Idle is one shared instance. Finished
 * carries a non-null BackupResult and compares by that result, so two Finished states with equal
 * results count as the same state.
 */
package de.garverex.android.applib.backup.ui;

import app.backup.BackupResult;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class RestoreState {

    public static final class Idle extends RestoreState {
        /**
         * Idle is only reachable through this single instance because its constructor is private.
         */
        public static final Idle INSTANCE = new Idle();

        private Idle() {

        }
    }

    public static final class Finished extends RestoreState {
        private final BackupResult result;

        public Finished(BackupResult result) {
            // Rejects null with an exception naming the parameter, which lets hashCode call
            // result.hashCode() without guarding.
            Intrinsics.checkNotNullParameter(result, "result");
            this.result = result;
        }

        public final BackupResult getResult() {
            return this.result;
        }

        /**
         * Equality rests only on result, which keeps it consistent with hashCode.
         */
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Finished)) {
                return false;
            }
            Finished finished = (Finished) obj;
            if (!Intrinsics.areEqual(this.result, finished.result)) {
                return false;
            }
            return true;
        }

        public int hashCode() {
            return this.result.hashCode();
        }

        /**
         * The text labels the state OnRestoreFinished rather than with the class name.
         */
        public String toString() {
            return "OnRestoreFinished(result=" + this.result + ')';
        }
    }

    private RestoreState() {
    }

    /**
     * Taking a marker, this public constructor simply delegates to the private no-argument one.
     */
    public RestoreState(DefaultConstructorMarker marker) {
        this();
    }

}
