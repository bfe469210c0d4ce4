/*
 * Runs a data import for one module as a parcelable singleton sync job. sync reads the module and
 * the import envelope from the intent and reuses the canceler kept in the module's sync status, or
 * creates a fresh one. It then runs the local data loader and the WMTS map importer in that order.
 * A failure in either importer is caught separately, so the second still runs. The finally block
 * calls showResult whenever an import was attempted. The parcel form is a single int, and
 * unparcelling always yields INSTANCE.
 */
package app.sync;

import app.dataimport.LocalDataLoader;
import app.dataimport.WmtsMapImporter;
import app.task2.CancelToken;
import app.task2.DefaultCanceler;
import de.garverex.android.module.Module;
import de.garverex.android.util.SyncStatusManager;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import org.locationtech.jts.geom.Envelope;

public final class ImportSync extends SyncModule {
    public static final ImportSync INSTANCE = new ImportSync();
    public static final Parcelable.Creator<ImportSync> CREATOR = new ImportSyncCreator();

    private ImportSync() {}

    /**
     * Does nothing when status is null. Otherwise it sets the module's status to ERROR, keyed by
     * the module key and carrying the status's own text.
     */
    private final void reportError(Context ctx, Module module, SyncStatusManager.SyncStatus status) {
        if (status != null) {
            SyncStatusManager manager = SyncStatusManager.Companion.obtain(ctx);
            manager.changeStatus(module.getKey().intValue(), SyncStatusManager.Status.ERROR, status.getText());
        }
    }

    @Override
    public String getTitle() {
        return "Datenimport";
    }

    @Override
    public void sync(Context ctx, Intent intent) {
        // The module extra must be present, because module is dereferenced below without a null
        // check.
        Module module = (Module) intent.getParcelableExtra("de.garverex.android.applib.service.extra.MODULE");
        SyncStatusManager manager = SyncStatusManager.Companion.obtain(ctx);
        SyncStatusManager.SyncStatus status = manager.getSyncStatus(module.getKey().intValue());
        Envelope envelope = (Envelope) intent.getSerializableExtra("env2import");
        CancelToken token;
        // The assignment inside the condition runs only for a non-null status, so a status without
        // a canceler also gets a DefaultCanceler.
        if (status == null || (token = status.getCanceler()) == null) {
            token = new DefaultCanceler();
        }
        CancelToken cancelToken = token;
        // A job that is already cancelled returns before any import and without calling
        // showResult, so the status is left as it was.
        if (cancelToken.isCancelled()) {
            return;
        }
        boolean error = false;
        try {
            try {
                // Only Exception is caught. An Error skips the second importer but still passes
                // through the finally block.
                new LocalDataLoader().importData2(ctx, module, envelope, cancelToken, null);
            } catch (Exception e) {
                error = true;
                reportError(ctx, module, status);
            }
            try {
                new WmtsMapImporter().importData2(ctx, module, envelope, cancelToken, null);
            } catch (Exception e) {
                error = true;
                reportError(ctx, module, status);
            }
        } finally {
            // Reached even when an Error propagates, so the result is reported before the Error
            // leaves sync.
            showResult(ctx, module, status, error);
        }
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The single int is read back and discarded in createFromParcel, so a parcelled job always
        // restores to the singleton.
        dest.writeInt(1);
    }

    public static final class ImportSyncCreator implements Parcelable.Creator<ImportSync> {
        @Override
        public final ImportSync createFromParcel(Parcel parcel) {
            parcel.readInt();
            return ImportSync.INSTANCE;
        }

        @Override
        public final ImportSync[] newArray(int size) {
            return new ImportSync[size];
        }
    }
}
