/*
 * Runs one survey sync cycle, reporting progress and errors through SyncStatusManager under the
 * status id parsed from "1038". runSurveySync is the entry point. It gets a session, the version
 * code and the admin id, checking the cancel token between steps. Import mode then calls
 * importSurvey. Export mode calls prepareProjects, which uploads the current local project, and
 * then re-imports that project by its server id through importSurvey. The selected project is
 * stored in the default SharedPreferences under de.garverex.pref.survey.selected_project, and the
 * static SurveyManager cache is cleared around each import.
 */
package app.survey2;

import app.config.AppConstants;
import app.feature2.ExchangeClient;
import app.feature2.FeatureProvider;
import logging.Logger;
import app.net.status.SessionClient;
import app.render.SurveyRenderer;
import app.survey.SurveyManager;
import app.task2.CancelToken;
import app.util.AppVersions;
import app.util.ConnectionManager;
import app.util.ScaleUtil;

import de.garverex.android.feature.Feature;
import de.garverex.android.util.SyncStatusManager;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SurveySync {
    private final String appId;
    private final Context context;
    /**
     * When false, importSurvey refuses to import an existing project and only the asNew path can
     * proceed.
     */
    private final boolean surveyEnabled;
    private final SyncStatusManager syncStatusManager;

    public SurveySync(Context ctx, SyncStatusManager syncStatusManager, String appId, boolean surveyEnabled) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(syncStatusManager, "syncStatusManager");
        Intrinsics.checkNotNullParameter(appId, "appId");
        this.context = ctx;
        this.syncStatusManager = syncStatusManager;
        this.appId = appId;
        this.surveyEnabled = surveyEnabled;
    }

    /**
     * Every error is reported under the same status id that showProgress uses.
     */
    private final void showError(String msg) {
        this.syncStatusManager.changeStatus(Integer.parseInt("1038"), SyncStatusManager.Status.ERROR, msg);
    }

    /**
     * Shows the message from the string resource as an error and also logs it as a warning.
     */
    private final void showDefaultError() {
        String s = this.context.getString(2131887315);
        Intrinsics.checkNotNullExpressionValue(s, "getString(...)");
        showError(s);
        Logger.warn(s, s);
    }

    /**
     * Returns without doing anything if cancellation has already been requested. Every exception
     * thrown in the body is caught at the end and reported only when the run was not cancelled.
     */
    private final void importSurvey(String extId, boolean asNew, final String newName, SessionClient session, final CancelToken canceler, final int exchangeVersion) {
        if (canceler.isCancelled()) {
            return;
        }
        try {
            // If survey import is disabled and no new project is wanted, only the default error is
            // shown.
            if (this.surveyEnabled || asNew) {
                AppConstants ap = SurveyManager.getDataStore();
                PhotoFilteringImport availableImport = new PhotoFilteringImport(exchangeVersion, ap);
                // The project id filter holds "-1" for a new project, or extId otherwise. With
                // asNew false, a null extId fails checkNotNull, and that failure is reported by
                // the catch below.
                List<String> p = new ArrayList<>(1);
                if (asNew) {
                    p.add("-1");
                } else {
                    Intrinsics.checkNotNull(extId);
                    p.add(extId);
                }
                ExchangeClient exchangeClient = new ExchangeClient(session, Integer.valueOf(Integer.parseInt("1038")), Integer.valueOf(Integer.parseInt("1018")), String.valueOf(exchangeVersion));
                // firstSync is true when this first process call returns false. The second process
                // call further down runs only when this one returned true.
                boolean firstSync = !exchangeClient.executeProcess(1, 2, null);
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.context);
                // The import_all preference switches from importing only the project in p from
                // so_vm_projekt_tbd to importing every table.
                boolean importAllProjects = pref.getBoolean("de.garverex.pref.survey.import_all", false);
                if (importAllProjects) {
                    availableImport.impAll(this.context, session, canceler, null);
                } else {
                    availableImport.imp(this.context, session, canceler, null, "so_vm_projekt_tbd", p);
                }
                Intrinsics.checkNotNull(pref);
                SharedPreferences.Editor editor = pref.edit();
                int selectedId;
                Integer num;
                // Non-numeric or null ids are stored as -1. For example, "42" stores 42 and "abc"
                // stores -1.
                if (extId != null && (num = StringsKt.toIntOrNull(extId)) != null) {
                    selectedId = num.intValue();
                } else {
                    selectedId = -1;
                }
                editor.putInt("de.garverex.pref.survey.selected_project", selectedId);
                editor.apply();
                if (!firstSync) {
                    exchangeClient.executeProcess(2, 2, null);
                }
                // For a new project, existing local projects are deleted unless everything was
                // imported. A project with newName is then inserted, and its id replaces the
                // stored selection.
                if (asNew && !canceler.isCancelled()) {
                    String s = this.context.getString(2131887303);
                    Intrinsics.checkNotNullExpressionValue(s, "getString(...)");
                    showProgress(s, -1, -1);
                    if (!importAllProjects) {
                        new SurveyManager().deleteProjects(this.context);
                    }
                    String newId = new SurveyManager().insertProject(this.context, newName);
                    // A missing or empty id raises an exception carrying a resource message, which
                    // the catch reports as an import failure. A non-numeric id fails in parseInt
                    // below and is reported the same way.
                    if (newId == null || newId.length() == 0) {
                        throw new Exception(this.context.getString(2131887301));
                    }
                    String s2 = this.context.getString(2131887302);
                    Intrinsics.checkNotNullExpressionValue(s2, "getString(...)");
                    showProgress(s2, -1, -1);
                    SharedPreferences.Editor editor2 = pref.edit();
                    editor2.putInt("de.garverex.pref.survey.selected_project", Integer.parseInt(newId));
                    editor2.apply();
                }
                // Runs only after a successful import. It makes the renderer's model visible.
                SurveyRenderer.getInstance(this.context).getModel().setVisible(true);
                return;
            }
            showDefaultError();
        } catch (Exception e) {
            // An exception after cancellation is swallowed, so a cancelled sync shows no error.
            if (!canceler.isCancelled()) {
                showError("import failed " + e.getLocalizedMessage());
                Logger.error(e);
            }
        }
    }

    /**
     * progress and param reach updateProgress in swapped order. Every caller in this class passes
     * -1 for both.
     */
    private final void showProgress(String s, int param, int progress) {
        this.syncStatusManager.updateProgress(Integer.parseInt("1038"), s, progress, param);
    }

    // Appends or increments a "_<digit>" suffix until the value no longer matches a project in the list.
    private final String resolveUniqueValue(Feature feature, List<? extends Feature> list) {
        // Compares names case-insensitively. After each rename it recurses, so the search restarts
        // from the top of the list until no project matches.
        String value = feature.getString("value");
        if (list != null) {
            for (Feature p : list) {
                if (StringsKt.equals(value, p.getString("value"), true)) {
                    // Trace: "Site" matches, so it becomes "Site_1". If "Site_1" also matches, its
                    // last char '1' follows "_", so it becomes "Site_2". "Site_9" becomes
                    // "Site_10", but "Site_10" becomes "Site_10_1" because its second-to-last char
                    // is not "_".
                    String newValue = value + "_1";
                    int len = value.length();
                    char lastCh = value.charAt(len - 1);
                    if (len > 1 && Character.isDigit(lastCh)) {
                        Intrinsics.checkNotNull(value);
                        int start = len - 2;
                        String substring = value.substring(start, len - 1);
                        Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
                        if (Intrinsics.areEqual(substring, "_")) {
                            String substring2 = value.substring(0, len - 1);
                            Intrinsics.checkNotNullExpressionValue(substring2, "substring(...)");
                            newValue = substring2 + (Integer.valueOf(String.valueOf(lastCh)).intValue() + 1);
                        }
                    }
                    feature.setAttribute("value", newValue);
                    if (newValue.length() > 255) {
                        String substring3 = newValue.substring(newValue.length() - 255);
                        Intrinsics.checkNotNullExpressionValue(substring3, "substring(...)");
                    }
                    return resolveUniqueValue(feature, list);
                }
            }
        }
        // Reached only once no project matches. For a feature with an external id, the attribute
        // gets an "_ext_new" suffix, but the returned value has no suffix.
        if (feature.getAttribute("_extid") != null) {
            feature.setAttribute("value", value + "_ext_new");
        }
        return value;
    }

    /**
     * Uploads the current project and returns an empty array when export is not possible or the
     * run was cancelled. Otherwise it returns a two-element array: an error message or null, then
     * the project id as text. Exceptions, including the one for zero local projects, go to
     * runSurveySync's catch.
     */
    private final String[] prepareProjects(SurveyManager surveyDao, CancelToken syncCanceler) throws Exception {
        if (surveyDao.loadLocalProjects(this.context).size() < 1) {
            throw new Exception("number of local projects is zero");
        }
        boolean ext_update_disabled = false;
        Feature selectedFeature = surveyDao.getCurrentProject(this.context);
        Integer number = (Integer) selectedFeature.getAttribute("_extid");
        // A project with no _extid has never been uploaded, so it can only be created on the
        // server.
        boolean createOnly = number == null;
        showProgress("Projekte am Server prüfen", -1, -1);
        List<Feature> projects = surveyDao.loadProjects(this.context);
        if (!createOnly) {
            showProgress("Projekte auf Existenz prüfen", -1, -1);
            boolean found = false;
            if (projects != null && number != null) {
                Iterator<Feature> it = projects.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    Feature f = it.next();
                    // The external id is matched as text against the server projects' ids. If it
                    // is not found, the project is treated as new.
                    if (Intrinsics.areEqual(number.toString(), f.getID())) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                createOnly = true;
            }
        }
        // A new project is renamed if its name clashes with a server project. It is saved back
        // through FeatureProvider only when the name changed, or when its old external id was
        // dropped because unsynced points exist.
        if (createOnly) {
            showProgress("Projektname prüfen", -1, -1);
            String localName = selectedFeature.getString("value");
            Intrinsics.checkNotNull(selectedFeature);
            String resolvedName = resolveUniqueValue(selectedFeature, projects);
            if (!Intrinsics.areEqual(localName, resolvedName)) {
                ext_update_disabled = true;
            }
            if (number != null && surveyDao.hasUnsyncedPoints(this.context)) {
                selectedFeature.setAttribute("_extid", null);
                ext_update_disabled = true;
            }
            if (ext_update_disabled) {
                new FeatureProvider(this.appId, SurveyManager.dbName).updateFeature(this.context, selectedFeature);
            }
        }
        SurveyExportSetup exportSetup = new SurveyExportSetup(surveyDao);
        // The upload only goes ahead when the export was prepared and no unsynced points remain
        // afterwards.
        boolean isPrepared = exportSetup.exportData(this.context, false);
        boolean canExport = isPrepared && !surveyDao.hasUnsyncedPoints(this.context);
        if (!canExport || syncCanceler.isCancelled()) {
            return new String[0];
        }
        Integer projectId = number;
        // For a created project, the server id comes from the mapping recorded during export,
        // keyed by the local id. For example, local "7" mapped to 1203 yields 1203.
        if (createOnly) {
            String id = selectedFeature.getID();
            Intrinsics.checkNotNullExpressionValue(id, "getID(...)");
            int oid = Integer.parseInt(id);
            projectId = exportSetup.findMappedId("so_vm_projekt_tbd", oid);
        }
        if (projectId != null) {
            exportSetup.uploadExport(this.context, false);
        }
        // When no id could be found, the first element carries the message and the upload above
        // was skipped.
        return new String[]{projectId == null ? "Unerwarteter Fehler. Die Projekt-ID konnte nicht abgerufen werden. Bitte prüfen Sie die Logs." : null, String.valueOf(projectId)};
    }

    /**
     * Deletes survey data. The deleted count is shown as progress when at least one row went, or
     * when force is set even if the count is 0. Otherwise an error is shown. The stored selection
     * is removed in every case.
     */
    public final void clearSelectedProject(boolean force) {
        int cnt = new SurveyManager().deleteSurveyData(this.context, force, null);
        if (cnt >= 1 || force) {
            String s = cnt + " " + this.context.getString(2131886484);
            showProgress(s, -1, -1);
        } else {
            String s2 = this.context.getString(2131886488);
            Intrinsics.checkNotNullExpressionValue(s2, "getString(...)");
            showError(s2);
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        Intrinsics.checkNotNull(preferences);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("de.garverex.pref.survey.selected_project");
        editor.apply();
    }

    /**
     * Returns false on cancellation and on login, version or admin-id failures. It returns true
     * otherwise, including when no status exists for the id and when an error was already reported
     * inside the import or export branch.
     */
    public final boolean runSurveySync(boolean importMode, boolean hasSurvey, String pidToImport, boolean createProject, String projectName) {
        String export;
        String startMsg;
        SyncStatusManager.SyncStatus status = this.syncStatusManager.getSyncStatus(Integer.parseInt("1038"));
        if (status != null) {
            CancelToken canceler = status.getCanceler();
            if (importMode) {
                String s = this.context.getString(2131887312);
                showProgress(s, -1, -1);
                startMsg = s;
            } else {
                String s2 = this.context.getString(2131887321);
                export = this.context.getString(2131886469);
                Intrinsics.checkNotNullExpressionValue(export, "getString(...)");
                showProgress(export, -1, -1);
                startMsg = s2;
            }
            String str = startMsg + ".";
            Logger.info(str);
            String s3 = this.context.getString(2131886738);
            export = s3;
            Intrinsics.checkNotNullExpressionValue(export, "getString(...)");
            showProgress(export, -1, -1);
            if (!canceler.isCancelled()) {
                SessionClient session = null;
                try {
                    // A login exception is swallowed here and surfaces only as a null session.
                    session = ConnectionManager.getInstance().getOrLogin(this.context, -200);
                } catch (Exception e) {
                }
                if (session == null) {
                    showError("error login");
                    return false;
                } else if (canceler.isCancelled()) {
                    return false;
                } else {
                    int exchangeVersion = AppVersions.getVersionCode(this.context);
                    // A version code below 1 is treated as unreadable and stops the sync.
                    if (exchangeVersion < 1) {
                        String s4 = this.context.getString(2131886549);
                        Intrinsics.checkNotNullExpressionValue(s4, "getString(...)");
                        Logger.error(s4);
                        showError(s4);
                        return false;
                    } else if (canceler.isCancelled()) {
                        return false;
                    } else {
                        String.valueOf(exchangeVersion);
                        int adminId = PreferenceManager.getDefaultSharedPreferences(this.context).getInt("de.garverex.pref.conn.adminid", -1);
                        // A missing admin id preference defaults to -1, which stops the sync.
                        if (adminId < 0) {
                            String s5 = this.context.getString(2131886512) + " administration id?";
                            Logger.error(s5);
                            showError(s5);
                            return false;
                        } else if (canceler.isCancelled()) {
                            return false;
                        } else {
                            SurveyManager surveyDao = new SurveyManager();
                            if (importMode) {
                                if (canceler.isCancelled()) {
                                    return false;
                                }
                                Object connUuidResult;
                                // Captures the connection UUID as a Result-style value. On success
                                // it is saved; a failure is only logged at debug level and the
                                // import still runs.
                                try {
                                    connUuidResult = (session.getConnInfo(Integer.parseInt("1018")).getConnUUID());
                                } catch (Throwable th) {
                                    connUuidResult = (ResultKt.createFailure(th));
                                }
                                if (ResultCalls.isSuccess(connUuidResult)) {
                                    String p = (String) connUuidResult;
                                    surveyDao.saveConnectionUuid(this.context, p);
                                }
                                Throwable failure = ResultCalls.exceptionOrNull(connUuidResult);
                                if (failure != null) {
                                    Logger.debug(failure.getMessage());
                                }
                                // Caches are reset before the import so it does not see stale
                                // survey data, and reset again after it.
                                SurveyManager.clearCache();
                                app.render.SurveySync.reset();
                                importSurvey(pidToImport, createProject, projectName, session, canceler, exchangeVersion);
                                // If cancelled during the import, the partly imported data is
                                // wiped with a forced clear.
                                if (canceler.isCancelled()) {
                                    clearSelectedProject(true);
                                    return false;
                                }
                                SurveyManager.clearCache();
                                onFinished();
                            } else {
                                try {
                                    if (canceler.isCancelled()) {
                                        return false;
                                    }
                                    String[] initImportResult = prepareProjects(surveyDao, canceler);
                                    // An empty result from prepareProjects means no upload
                                    // happened, so no re-import follows.
                                    if (canceler.isCancelled() || initImportResult.length == 0) {
                                        return false;
                                    }
                                    SurveyManager.clearCache();
                                    app.render.SurveySync.reset();
                                    String str2 = initImportResult[0];
                                    // A non-blank first element is an error message from
                                    // prepareProjects.
                                    if (ScaleUtil.isNotBlank(str2)) {
                                        Object first = ArraysKt.first(initImportResult);
                                        Intrinsics.checkNotNull(first);
                                        showError((String) first);
                                    } else {
                                        String extId = initImportResult[1];
                                        if (extId != null) {
                                            // With survey import enabled, the uploaded project is
                                            // re-imported by its server id. Otherwise local data
                                            // is cleared and the default error is shown.
                                            if (this.surveyEnabled) {
                                                importSurvey(extId, false, null, session, canceler, exchangeVersion);
                                            } else {
                                                clearSelectedProject(true);
                                                showDefaultError();
                                            }
                                            if (canceler.isCancelled()) {
                                                clearSelectedProject(true);
                                            } else {
                                                SurveyManager.clearCache();
                                                app.render.SurveySync.reset();
                                                onFinished();
                                            }
                                        } else {
                                            // Without a project id, local points and projects are
                                            // deleted and the last-import preference is removed.
                                            // The missing id is reported even if the deletion
                                            // succeeded, and a deletion failure is only logged.
                                            try {
                                                surveyDao.deletePoints(this.context, true);
                                                surveyDao.deleteProjects(this.context);
                                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
                                                Intrinsics.checkNotNull(preferences);
                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.remove("de.garverex.import.last");
                                                editor.apply();
                                                onFinished();
                                            } catch (Exception e2) {
                                                Logger.error("deleting local data (after upload) failed: " + e2.getMessage());
                                            }
                                            showError("missing project id, no import");
                                        }
                                    }
                                } catch (Exception e3) {
                                    // Failures from prepareProjects and the upload are logged and
                                    // shown. The method then still returns true.
                                    Logger.error("upload failed: " + e3.getMessage());
                                    showError("upload failed: " + e3.getMessage());
                                }
                            }
                        }
                    }
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Called after each successful import or cleanup path.
     */
    private final void onFinished() {
    }
}
