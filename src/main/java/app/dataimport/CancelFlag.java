package app.dataimport;

import app.task2.CancelToken;

/**
 * The flag is volatile, so a cancel from another thread is seen by the polling thread.
 */
public class CancelFlag implements CancelToken {
    private volatile boolean isCancelled = false;

    @Override
    public boolean isCancelled() {
        return isCancelled;
    }

    @Override
    public void cancel() {
        isCancelled = true;
    }
}
