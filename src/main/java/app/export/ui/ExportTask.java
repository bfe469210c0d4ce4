/*
 * Runs the two phases of a survey sync: exportData writes local entity data through a
 * subclass-built EntityExporter and then clears local data, and uploadExport sends the exported
 * files to the server. Both phases log in through ExportLoginHelper, build an ExchangeClient from
 * that login and the settings, and read the survey's CancelToken from SyncStatusManager. The token
 * is checked between steps, so a cancel stops further work. Outcomes are reported as status
 * changes on the SyncStatusManager, and exportData also returns a boolean and notifies listeners
 * with events 3 and 4 around the export.
 */
package app.export.ui;


import de.garverex.android.map.R;
import app.config.AppConstants;
import app.feature2.ExchangeClient;
import app.feature2.FeatureProvider;
import app.net.status.SessionClient;
import app.task2.CancelToken;
import app.util.AppVersions;
import app.util.DateFormats;
import app.util.ExchangePrefs;
import app.util.PhotoCache;

import android.app.ProgressDialog;
import android.content.Context;

import de.garverex.android.exchange.ExchangeImporter;
import de.garverex.android.exchange.export.EntityExporter;
import de.garverex.android.util.SyncStatusManager;

import app.export.event.ExportEvent;
import app.export.event.ExportListener;

import logging.Logger;
import app.log.SyncLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
/**
 * Subclasses supply only createExporter; both phases call it, and uploadExport passes a null
 * feature provider.
 */
public abstract class ExportTask {

    private ProgressDialog progressDialog = null;

    protected final AppConstants settings;

    private List<ExportListener> listeners = new ArrayList<>();

    public ExportTask(AppConstants settings) {
        this.settings = settings;
    }

    /**
     * Exports app data to exchange format files.
     *
     * @param context         the context to use
     * @param incrementalFlag if false, a full export will run. If true, only changes since the last import will be exported.
     * @return true if the export was successful and not cancelled, false otherwise
     */
    public boolean exportData(Context context, boolean incrementalFlag) {
        String msg;
        SyncLog.startLog(this.settings.getSurveyId());
        showStatus(context, R.string.exportDataTask, true);
        int myApkVersion = AppVersions.getVersionCode(context);
        // A version code below 1 aborts before any login or export, and the method returns false
        // without changing the sync status.
        if (myApkVersion < 1) {
            Logger.log(context.getString(R.string.invalidAppVersionMessage));
            return false;
        }
        String apkVersionString = String.valueOf(myApkVersion);
        SyncStatusManager ssm = SyncStatusManager.Companion.obtain(context);
        // The token belongs to this survey's sync status, so a cancel requested elsewhere for the
        // survey is seen at each isCancelled check below.
        CancelToken cancel = ssm.getSyncStatus(this.settings.getSurveyId()).getCanceler();
        EntityExporter entityExporter = null;
        boolean exportFailed = false;
        try {
            try {
                ExportLoginHelper loginHelper = new ExportLoginHelper(this.settings);
                SessionClient loginState = loginHelper.login(context, null);
                ExchangeClient client = new ExchangeClient(loginState, this.settings.getSurveyId(), this.settings.getLayerId(), apkVersionString);
                // Continue-on-error is set, so success is decided afterwards from
                // hasExportExceptions and not only from thrown exceptions.
                entityExporter = createExporter(context, new FeatureProvider(this.settings.getTileName(), this.settings.getCacheKey()), client);
                entityExporter.setContinueOnError(true);
                // A full export passes null as the lower time bound; an incremental one passes the
                // last import time stored for this survey key and cache key.
                Long newerThan = incrementalFlag ? ExchangeImporter.getLastImportTime(context, this.settings.getSurveyKey(), this.settings.getCacheKey()) : null;
                notifyListeners(new ExportEvent(3, context, loginState, null));
                // Process 1 runs before the export; a false result is kept as dbLocked and
                // suppresses the process 2 call after a clean export.
                boolean dbLocked = !client.executeProcess(1, 1, null);
                entityExporter.export(context, newerThan, null, cancel);
                // Only a clean, uncancelled export clears all local data, removes the
                // imported-tables preference and may run process 2; errors or a cancel take the
                // deleteExportedData path instead.
                if (entityExporter.hasExportExceptions() || cancel.isCancelled()) {
                    entityExporter.deleteExportedData(context, null, cancel);
                } else {
                    entityExporter.deleteAllData(context, null, cancel);
                    ExchangeImporter.removePreferenceImportedTablesKey(context, this.settings.getSurveyKey(), this.settings.getCacheKey());
                    if (!dbLocked) {
                        client.executeProcess(2, 1, null);
                    }
                }
                notifyListeners(new ExportEvent(4, context, loginState, null));
            } catch (Exception e) {
                // Failure is not rethrown. It is detected below through exportFailed, a null
                // exporter or hasExportExceptions.
                exportFailed = true;
                Logger.log("export failed - " + e.getMessage());
            }
        } finally {
            // A return inside finally replaces anything thrown from the try block, and a cancel
            // here skips markExportTime, the closing log and every status change.
            if (cancel.isCancelled()) {
                return false;
            }
            // The export time is recorded even after a failed export, as long as it was not
            // cancelled.
            ExchangePrefs.markExportTime(context, this.settings.getSurveyKey(), this.settings.getCacheKey());
        }
        showStatus(context, R.string.exportDataTask, false);
        SyncLog.finishLog(this.settings.getSurveyId());
        dismissProgress();
        // A null exporter means the failure came before or inside createExporter; any of the three
        // conditions sets status ERROR with the error message and returns false.
        if (entityExporter == null || exportFailed || entityExporter.hasExportExceptions()) {
            msg = context.getString(R.string.exportErrorMessage);
            ssm.changeStatus(this.settings.getSurveyId(), SyncStatusManager.Status.ERROR, msg);
            return false;
        }
        // The token is read again because a cancel can arrive after the check in finally; in that
        // case the status is left unchanged and false is returned.
        if (!cancel.isCancelled()) {
            ssm.changeStatus(this.settings.getSurveyId(), SyncStatusManager.Status.FINISHED, null);
        }
        if (cancel.isCancelled()) {
            return false;
        }
        return true;
    }

    public abstract EntityExporter createExporter(Context context, FeatureProvider prov, ExchangeClient client);

    /**
     * Listeners run on the calling thread in list order; since exportData calls this inside its
     * try block, an exception from a listener is caught there and marks the export failed.
     */
    private void notifyListeners(ExportEvent exportEvent) {
        for (ExportListener listener : listeners) {
            listener.onEvent(exportEvent);
        }
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the field makes a second call do nothing.
            progressDialog = null;
        }

    }

    /**
     * Uploads the exported files to the server.
     *
     * @param context The context in which the calling activity is currently operating.
     */
    public void uploadExport(Context context, boolean force) {
        SyncStatusManager ssm = SyncStatusManager.Companion.obtain(context);
        SyncLog.startLog(this.settings.getSurveyId());
        showStatus(context, R.string.uploadExportTask, true);
        int myApkVersion = AppVersions.getVersionCode(context);
        // Unlike exportData, an invalid version here also sets status ERROR before returning.
        if (myApkVersion < 1) {
            String message = context.getString(R.string.invalidAppVersionMessage);
            Logger.log(message);
            ssm.changeStatus(this.settings.getSurveyId(), SyncStatusManager.Status.ERROR, message);
            return;
        }
        CancelToken cancel = ssm.getSyncStatus(this.settings.getSurveyId()).getCanceler();

        SessionClient loginClient = null;
        try {
            ExportLoginHelper exportLoginHelper = new ExportLoginHelper(this.settings);
            loginClient = exportLoginHelper.login(context, null);
        } catch (Exception e) {
            // A login failure that follows a cancel returns quietly, without an error status.
            if (!cancel.isCancelled()) {
                String serverMessage = context.getString(R.string.serverErrorPrefix);
                String message = serverMessage + " login " + e.getMessage();
                Logger.log("could not login " + e.getMessage());
                ssm.changeStatus(this.settings.getSurveyId(), SyncStatusManager.Status.ERROR, message);
            }
            return;
        }
        if (cancel.isCancelled()) {
            return;
        }

        // Upload requires a stored connection key for this cache key; a null key stops with status
        // ERROR before any client or exporter is created.
        if (PhotoCache.getConnectionKey(context, this.settings.getCacheKey()) == null) {
            String message = context.getString(R.string.serverErrorPrefix) + " administration or connection id / uuid?";
            Logger.log(message);
            ssm.changeStatus(this.settings.getSurveyId(), SyncStatusManager.Status.ERROR, message);
            return;
        }
        // Old export error files are pruned before each upload, and the count is only logged when
        // it is above zero.
        int numberDeleted = ExchangeImporter.deleteOldestExportErrorFiles(context, this.settings);
        if (numberDeleted > 0) {
            Logger.info(context.getString(R.string.deletedExportErrorFilesMessage, numberDeleted));
        }
        String apkVersionString = String.valueOf(myApkVersion);
        ExchangeClient client = new ExchangeClient(loginClient, this.settings.getSurveyId(), this.settings.getLayerId(), apkVersionString);
        if (cancel.isCancelled()) {
            return;
        }
        // A null feature provider is passed here; only exportData builds one from the tile name
        // and cache key.
        EntityExporter exporter = createExporter(context, null, client);
        exporter.setMoveExportedFiles(true);
        exporter.setContinueOnError(true);
        try {
            exporter.uploadExportedFiles(PhotoCache.buildConnectionInfo(context, this.settings.getCacheKey()), null, cancel, force);
        } catch (Exception e2) {
            String message = "export failed - " + e2.getMessage();
            Logger.log(message);
            ssm.changeStatus(this.settings.getSurveyId(), SyncStatusManager.Status.ERROR, message);
            return;
        } finally {
            // This return also runs after the catch block has set ERROR; when the upload did not
            // throw, a cancel ends the method without any status change.
            if (cancel.isCancelled()) {
                return;
            }
        }

        if (cancel.isCancelled()) {
            return;
        }
        showStatus(context, R.string.uploadExportTask, false);
        SyncLog.finishLog(this.settings.getSurveyId());

        String statusMessage = null;

        // A photo upload error does not turn the result into ERROR: the status is still FINISHED,
        // carrying the photo error message, and otherwise the message is null.
        if (exporter.getPhotoExportHandler() != null && exporter.getPhotoExportHandler().hasUploadError()) {
            statusMessage = context.getString(R.string.photoUploadErrorMessage);
        }

        ssm.changeStatus(this.settings.getSurveyId(), SyncStatusManager.Status.FINISHED, statusMessage);

        return;
    }

    protected String formatMessage(String key) {
        // The result is the formatted current time, then " - ", then the given text.
        return String.format("%s - %s", DateFormats.formatDateTime(new Date()), key);
    }

    protected void showStatus(Context context, int msg, boolean starting) {
        // The task name is inserted into the started or finished format, chosen by starting, and
        // logged at info level with the timestamp prefix from formatMessage.
        String message = formatMessage(context.getString(starting ? R.string.taskStartedFormat : R.string.taskFinishedFormat, context.getString(msg)));
        Logger.info(message);
    }
}
