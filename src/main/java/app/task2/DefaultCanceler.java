/*
 * Serializable cancel token; its volatile flag makes a cancel on one thread visible to others.
 */
package app.task2;

public class DefaultCanceler implements CancelToken, java.io.Serializable {

    private volatile boolean cancelled = false;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

}
