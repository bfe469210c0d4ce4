package app.sync;

import logging.Logger;
import de.garverex.android.module.Module;
import de.garverex.android.util.SyncStatusManager;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

/**
 * Base for the parcelable sync jobs. Subclasses supply getTitle and sync, and showResult turns an
 * outcome into a status update plus one info log line. When status is null, showResult does
 * nothing. When error is set, the status is first moved to ERROR. The current state then selects
 * the ERROR or CANCELED message, and any other state is marked FINISHED.
 */
public abstract class SyncModule implements Parcelable {

    public final void showResult(Context ctx, Module module, SyncStatusManager.SyncStatus status, boolean error) {
        if (status != null) {
            // Every message starts with a string resource, a colon and a space.
            String prefix = ctx.getString(2131887255) + ":";
            // An error is set through the manager, which broadcasts it; when the state is already
            // ERROR the update is skipped, so it is not repeated with a null message.
            if (error) {
                SyncStatusManager.Status state = status.getStatus();
                SyncStatusManager.Status errorState = SyncStatusManager.Status.ERROR;
                if (state != errorState) {
                    SyncStatusManager manager = SyncStatusManager.Companion.obtain(ctx);
                    manager.changeStatus(module.getKey().intValue(), errorState, null);
                }
            }
            String message;
            // The status object is read again here, so the branch taken depends on what getStatus
            // reports after the change above.
            switch (status.getStatus()) {
                case ERROR:
                    // getTitle is passed as the format argument of the resource string, so each
                    // subclass names itself in the message.
                    message = prefix + " " + ctx.getString(2131886584, getTitle());
                    break;
                case CANCELED:
                    message = prefix + " " + ctx.getString(2131886393, getTitle());
                    break;
                default: {
                    // Any other state is recorded as finished
                    SyncStatusManager manager = SyncStatusManager.Companion.obtain(ctx);
                    manager.changeStatus(module.getKey().intValue(), SyncStatusManager.Status.FINISHED, null);
                    message = prefix + " " + ctx.getString(2131887264, getTitle());
                    break;
                }
            }
            Logger.info(message);
        }
    }

    public abstract String getTitle();

    /**
     * Each subclass reads its inputs from the intent and reports the outcome through showResult.
     */
    public abstract void sync(Context ctx, Intent intent);
}
