/*
 * Runs the survey data sync as a parcelable singleton sync job. sync collects the project options
 * from the intent extras and requires app_id; without it, only an error is logged and showResult
 * is not called. The survey synchronizer's outcome, or anything it throws, is turned into a
 * success flag, and showResult reports it. Parcelling writes one int, and unparcelling returns
 * INSTANCE.
 */
package app.sync;

import logging.Logger;
import de.garverex.android.module.Module;
import de.garverex.android.util.SyncStatusManager;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class SurveySync extends SyncModule {
    public static final SurveySync INSTANCE = new SurveySync();
    public static final Parcelable.Creator<SurveySync> CREATOR = new SurveySyncCreator();

    private SurveySync() {}

    @Override
    public String getTitle() {
        return "Vermessungsdaten";
    }

    @Override
    public void sync(Context ctx, Intent intent) {
        Module module = (Module) intent.getParcelableExtra("de.garverex.android.applib.service.extra.MODULE");
        SyncStatusManager manager = SyncStatusManager.Companion.obtain(ctx);
        // The status is read under a fixed numeric id, not under the module key that showResult
        // uses.
        SyncStatusManager.SyncStatus status = manager.getSyncStatus(Integer.parseInt("1038"));
        String appId = intent.getStringExtra("app_id");
        // Missing boolean extras default to false; the missing string extras projectId and
        // newProjectName stay null.
        boolean serverVersionOk = intent.getBooleanExtra("server_version_ok", false);
        boolean isImport = intent.getBooleanExtra("is_import", false);
        boolean forceImport = intent.getBooleanExtra("force_import", false);
        String projectId = intent.getStringExtra("project_id");
        boolean isNewProject = intent.getBooleanExtra("is_new_project", false);
        String newProjectName = intent.getStringExtra("new_project_name");
        if (appId != null) {
            // This class shares the simple name SurveySync with the synchronizer, so the
            // synchronizer is referenced by its full name.
            app.survey2.SurveySync synchronizer = new app.survey2.SurveySync(ctx, manager, appId, serverVersionOk);
            Object result;
            try {
                result = (synchronizer.runSurveySync(isImport, forceImport, projectId, isNewProject, newProjectName));
            } catch (Throwable e) {
                // Catching Throwable also turns Errors into a failure value instead of letting
                // them propagate.
                result = (kotlin.ResultKt.createFailure(e));
            }
            // A failed run counts as unsuccessful
            boolean success = (Boolean) (ResultCalls.isFailure(result) ? Boolean.FALSE : result);
            INSTANCE.showResult(ctx, module, status, !success);
        } else {
            Logger.error("Fehler bei SurveySync");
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

    public static final class SurveySyncCreator implements Parcelable.Creator<SurveySync> {
        @Override
        public final SurveySync createFromParcel(Parcel parcel) {
            parcel.readInt();
            return SurveySync.INSTANCE;
        }

        @Override
        public final SurveySync[] newArray(int size) {
            return new SurveySync[size];
        }
    }
}
