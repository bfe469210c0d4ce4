/*
 * Import failure carrying two flags that importData2 uses to choose recovery. Retryable alone
 * restores the backup, retryable plus keepPartial (isFinal) keeps the imported data, and not
 * retryable resets the module.
 */
package app.dataimport;

public class ImportException extends Exception {

    private final boolean retryable;
    private final boolean keepPartial;

    public ImportException(String message) {
        // By default the error is retryable without keepPartial, which leads to the restore-backup
        // path.
        this(message, true, false);
    }

    public ImportException(String message, boolean retryable, boolean keepPartial) {
        super(message);
        this.retryable = retryable;
        this.keepPartial = keepPartial;
    }

    public ImportException(Throwable cause) {
        super(cause);
        this.retryable = true;
        this.keepPartial = false;
    }

    public boolean isRetryable() {
        return retryable;
    }

    public boolean isFinal() {
        return retryable && keepPartial;
    }
}
