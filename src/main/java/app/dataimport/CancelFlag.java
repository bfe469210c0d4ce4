package app.dataimport;

import app.task2.CancelToken;

/**
 * The flag is not volatile, so a cancel from another thread is not guaranteed to be seen.
 */
public class CancelFlag implements CancelToken {
    private boolean isCancelled = false;

    @Override
    public boolean isCancelled() {
        return isCancelled;
    }

    @Override
    public void cancel() {
        isCancelled = true;
    }
}
