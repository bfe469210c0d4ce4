/*
 * Runs the geonote import through ObrovexImporter as a parcelable singleton sync job. sync needs
 * both the app_id and the filter extras. When either is missing, it only logs a warning, and
 * showResult is not called. Otherwise the run is counted as an error when the importer returns
 * false or throws, and showResult reports the outcome in all of those cases.
 */
package app.sync;

import app.obrovex.sync.ObrovexImporter;
import logging.Logger;
import de.garverex.android.module.Module;
import de.garverex.android.util.SyncStatusManager;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class ObrovexSync extends SyncModule {
    public static final ObrovexSync INSTANCE = new ObrovexSync();
    public static final Parcelable.Creator<ObrovexSync> CREATOR = new ObrovexSyncCreator();

    private ObrovexSync() {}

    @Override
    public String getTitle() {
        return "Datenabgleich Geonotizen";
    }

    @Override
    public void sync(Context ctx, Intent intent) {
        Module module = (Module) intent.getParcelableExtra("de.garverex.android.applib.service.extra.MODULE");
        SyncStatusManager manager = SyncStatusManager.Companion.obtain(ctx);
        // The status is read under a fixed numeric id, whereas showResult changes the status by
        // the module's key.
        SyncStatusManager.SyncStatus status = manager.getSyncStatus(Integer.parseInt("1174"));
        String appId = intent.getStringExtra("app_id");
        String filter = intent.getStringExtra("filter_for_loading_geonotes");
        if (appId != null && filter != null) {
            boolean error = false;
            try {
                // runImport returning true means success, so error is its negation.
                error = !new ObrovexImporter(ctx, manager, appId, filter).runImport();
            } catch (Exception e) {
                error = true;
            } finally {
                // INSTANCE is the only instance, so this is the same object as this.
                INSTANCE.showResult(ctx, module, status, error);
            }
        } else {
            Logger.warn("Fehler bei GeonotySync");
        }
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(1);
    }

    public static final class ObrovexSyncCreator implements Parcelable.Creator<ObrovexSync> {
        @Override
        public final ObrovexSync createFromParcel(Parcel parcel) {
            // Reads the int that writeToParcel wrote, then returns the shared instance.
            parcel.readInt();
            return ObrovexSync.INSTANCE;
        }

        @Override
        public final ObrovexSync[] newArray(int size) {
            return new ObrovexSync[size];
        }
    }
}
