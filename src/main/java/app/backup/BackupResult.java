/*
 * Models the outcome of a backup or restore query as one of two final subclasses: Success holds a
 * directory path and a numeric id, and Failure holds an error text. The base constructor is
 * private, so only these nested classes can extend it, and they reach it through the public marker
 * constructor. Both subclasses reject a null string at construction. Both define value equality
 * over all their fields, so two results built from the same data compare equal and hash alike.
 */
package app.backup;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class BackupResult
{
    private BackupResult(){

    }

    /**
     * The marker argument is never read; each subclass passes null here.
     */
    public BackupResult(DefaultConstructorMarker marker)
    {
        this();
    }

    public static final class Success extends BackupResult
    {
        private final String path;

        private final int id;

        /**
         * @param   path      directory path
         * @param   id        backup id
         */
        public Success(final String path, final int id)
        {
            super(null);
            // Throws at once on a null path, so getPath, equals and hashCode can rely on a
            // non-null value.
            Intrinsics.checkNotNullParameter(path, "path");
            this.path = path;
            this.id = id;
        }

        // Uses Integer.MIN_VALUE as the id when bit 2 of mask is set.
        public Success(String path, int id, int mask, DefaultConstructorMarker marker)
        {
            // With mask 2, as the restore query passes, the id argument is ignored: Success(dir,
            // 0, 2, null) stores Integer.MIN_VALUE, while mask 0 keeps the given id.
            this(path, (mask & 2) != 0 ? Integer.MIN_VALUE : id);
        }

        public final int getId()
        {
            return this.id;
        }

        public final String getPath()
        {
            return this.path;
        }

        @Override
        public boolean equals(Object other)
        {
            if (this != other) {
                if (other instanceof BackupResult.Success) {
                    BackupResult.Success success = (BackupResult.Success) other;
                    return Intrinsics.areEqual(this.path, success.path) && this.id == success.id;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        }

        @Override
        public int hashCode()
        {
            int pathHash = this.path.hashCode();
            // Combines both fields so equal objects hash equally; for id 7 the result is pathHash
            // * 31 + 7, and any overflow wraps around.
            return pathHash * 31 + Integer.hashCode(this.id);
        }

        @Override
        public String toString()
        {
            return "Success(path=" + this.path + ", id=" + this.id + ")";
        }
    }

    public static final class Failure extends BackupResult
    {
        private final String error;

        public Failure(String error)
        {
            super(null);
            Intrinsics.checkNotNullParameter(error, "error");
            this.error = error;
        }

        public final String getError()
        {
            return this.error;
        }

        @Override
        public boolean equals(Object other)
        {
            if (this != other) {
                if (other instanceof BackupResult.Failure) {
                    BackupResult.Failure failure = (BackupResult.Failure) other;
                    return Intrinsics.areEqual(this.error, failure.error);
                } else {
                    return false;
                }
            } else {
                return true;
            }
        }

        @Override
        public int hashCode()
        {
            return this.error.hashCode();
        }

        @Override
        public String toString()
        {
            return "Failure(error=" + this.error + ")";
        }
    }

}
