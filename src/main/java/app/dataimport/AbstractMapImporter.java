/*
 * Base for importers that rebuild a module's map data while keeping a way back. importData2 loads
 * the base task to set srid and coordinateSystemName, moves the module directory's plain files
 * into a "bak" subfolder, merges the module's map tasks into a freshly read base task and hands it
 * to the subclass's runImport. Depending on the result or exception, it restores "bak" through
 * restoreBackup, resets the module through reloadModule, or records the module as imported in
 * preferences. Progress and errors go to a lazily obtained SyncStatusManager keyed by the current
 * module key. The session, map file index and model loader are created once per instance.
 */
package app.dataimport;

import de.garverex.android.map.R;

import app.cache.ModulePrefs;
import app.net.status.SessionClient;
import app.util.ConnectionManager;
import app.util.ModelLoader;
import app.util.TaskModelHelper;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.garverex.android.module.Module;
import de.garverex.android.util.SyncStatusManager;
import de.garverex.riwajump.model.TaskModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import app.basemap.BaseMapFinder;
import app.mode.ModuleMapMode;
import logging.Logger;
import app.task2.CancelToken;
import org.tinylog.Level;

import org.apache.commons.io.FileExistsException;
import org.apache.commons.io.FileUtils;
import org.locationtech.jts.geom.Envelope;

public abstract class AbstractMapImporter {
    /**
     * Obtained on first use by reportProgress or reportError and kept for the life of the
     * importer.
     */
    private SyncStatusManager progressNotifier;
    private ModelLoader modelLoader = null;
    private BaseMapFinder mapFileIndex = null;
    /**
     * Cached session returned by getImportSettings; after the first call every lookup on this
     * instance reuses it.
     */
    private SessionClient importSettings = null;
    private String coordinateSystemName = null;
    /**
     * Stays -1 until loadBaseTask2 reads the base task's coordinate system; WmtsMapImporter uses
     * it to look up the task CRS.
     */
    private int srid = -1;

    /**
     * importData2 clears it before each import and again after runImport returns or throws, so
     * nothing carries over between imports.
     */
    protected HashMap<String, String> cachedValues = new HashMap<>();
    protected final String defaultMapKey = "map.0";
    private String moduleName = "";
    /**
     * Identifies the module in every progress and error notification; stays -1 until importData2
     * assigns it from the module.
     */
    private int moduleKey = -1;

    /**
     * Moves every plain file of the module directory into a fresh "bak" subfolder so that
     * restoreBackup can bring the files back. An old "bak" is removed first, whether it is a
     * directory or a file. Does nothing when the path is null, missing or not a directory.
     */
    protected void moveToBackup(File modulePath) throws IOException {
        if (modulePath != null && modulePath.exists() && modulePath.isDirectory()) {
            File backupDir = new File(modulePath, "bak");
            if (backupDir.exists()) {
                if (backupDir.isDirectory()) {
                    FileUtils.deleteDirectory(backupDir);
                } else {
                    backupDir.delete();
                }
            }
            // Dateien aus modulePath in diesen  Ordner verschieben
            File[] files = modulePath.listFiles();

            // The listing is taken after any old "bak" was removed and before this mkdir, so the
            // new backup folder never appears in it.
            backupDir.mkdir();
            for (File l : files) {
                if (l.isDirectory()) {
                    // A subdirectory stops the move midway: files handled before it stay in "bak"
                    // and the rest stay in place.
                    throw new RuntimeException("Should never reach here. No directory for backup expected");
                } else {
                    // The true flag creates the destination if needed; files are moved, not
                    // copied, so restoreBackup is the only way back.
                    FileUtils.moveFileToDirectory(l, backupDir, true);
                }
            }

        }
    }

    /**
     * Deletes only files ending in .ser, .jmp or .backup directly in the module directory and
     * keeps everything else. It then drops the module from the imported list in preferences, even
     * when the directory is absent.
     */
    protected void clearModuleFiles(Module module, Context context) {
        // delete the map files of the module
        File moduleDir = ModulePrefs.getModuleDir(context, (Integer) module.getKey());

        if (moduleDir != null && moduleDir.exists() && moduleDir.isDirectory()) {
            // Bearbeitung aller Dateien in den Modulordnern

            File[] files = moduleDir.listFiles();
            for (File l : files) { // so pruefe den  Dateiname
                String fileName = l.getName();

                // Example: "a.jmp" and "b.backup" are deleted, while "bak" or "tiles.db" survive.
                if (!fileName.endsWith(".ser") &&
                    !fileName.endsWith(".jmp") &&
                    !fileName.endsWith(".backup")) {
                    // keep other files
                    continue;
                }
                Logger.log(Level.TRACE, "deleting file " + fileName);
                l.delete();

            }
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        updatePreferences(prefs, module);   // mark modules as not imported
    }

    /**
     * Resets a supported module. Its cached data is deleted unless the module is online-only, its
     * map files are removed and it is marked as not imported. importData2 calls this after a
     * result of 1 and after failures that cannot be retried.
     */
    public void reloadModule(String mode, Module module, Context context) {
        if (isSupportedModule(module)) {
            if (!module.isOnlyOnline()) {
                deleteCachedData(mode, module, context);
            }
            // delete the map files
            clearModuleFiles(module, context);
            // mark module as not imported
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            updatePreferences(prefs, module);
        }
    }

    /**
     * Subclasses delete their own cached data for the module; it is called from reloadModule and,
     * in WmtsMapImporter, before a full import.
     */
    protected abstract void deleteCachedData(String mode, Module module, Context context);

    /**
     * Overridable hook; by default it removes the module from the imported modules kept in
     * preferences.
     */
    protected void updatePreferences(SharedPreferences prefs, Module module)
    {
        ModulePrefs.removeImportedModule(prefs, module);
    }

    /**
     * Liest die Basisaufgabe basemap.jmp aus dem Datenverzeichnis.
     *
     * @throws Exception wenn die Basisaufgabe nicht gelesen werden kann
     */

    protected TaskModel deserializeBaseTask2(Context context) throws Exception {
        // Reads basemap.jmp from the data directory again on each call; importData2 merges all map
        // tasks into this copy. A null result becomes an exception carrying the localized text.
        TaskModel task = TaskModelHelper.loadTask(context, ModulePrefs.getDataDirFile(context), "basemap.jmp");

        if (task == null) {
            String errorMsg = context.getString(R.string.gpsMapManager_basetaskExist);
            Logger.error("deserializeBaseTask() " + errorMsg);
            throw new Exception(errorMsg);
        }

        return task;
    }

    public int getSrid() {
        return srid;
    }

    public String getCoordinateSystemName() {
        return coordinateSystemName;
    }

    /**
     * Performs the actual import on the merged task. importData2 treats 1 as done and 4 as
     * aborted. Any other value is handled as a normal finish, after which the module is recorded
     * as imported. Exceptions thrown here are handled there.
     */
    protected abstract int runImport(Module module, TaskModel baseTask, Context context, Envelope searchEnvelope, CancelToken cancel, ProgressDialog progressDialog) throws Exception;

    /**
     * Methode die das Laden der Kartenaufgaben veranlaesst.
     *
     * @param context       Kontext der Klasse
     * @param module        das geladene Modul
     * @param searchEnvelope Wenn != null, wird nur die Einschränkung auf der Basis des Rechtsecks geladen
     * @param cancel        optionale Ueberpruefung auf Abbruch
     * @return Meldung bei fehlerhaften Aufgaben, damit diese dem User angezeigt werden kann
     */
    public String importData2(Context context, Module module, Envelope searchEnvelope, CancelToken cancel, ProgressDialog progressDialog) throws Exception {
        cachedValues.clear();
        reportProgress(context.getString(R.string.core_startImport), context, -1, -1);

        // Runs first so that srid and coordinateSystemName are set before runImport reads them. A
        // missing base task or an invalid coordinate system ends the call with an exception before
        // any file is moved.
        loadBaseTask2(context);

        StringBuilder errorMsg = new StringBuilder();

        moduleName = module.getName();
        moduleKey = module.getKey();
        // Unsupported modules return null before the backup is made, so their files are never
        // moved.
        if (!isSupportedModule(module)) return null;

        if (cancel != null && cancel.isCancelled()) {
            return null;
        }

        File modulePath;
        Integer modulId = (Integer) module.getKey();
        TaskModel importTask;
        int res;


        modulePath = ModulePrefs.getModuleDir(context, modulId);
        // Past this point every exit should either restore or clear the module directory. An early
        // return on cancel restores the files from "bak".
        moveToBackup(modulePath);

        // load the base task from disk
        importTask = deserializeBaseTask2(context);
        if (cancel != null && cancel.isCancelled()) {
            restoreBackup(modulePath);
            return null;
        }

        reportProgress(context.getString(R.string.core_startMapImport), context, -1, -1);

        // A null list means the module's map files could not be determined; the final else branch
        // then restores the backup and returns a message.
        List<String> mapFileNames = getMapFileIndex(context).getModuleFileNames(getImportSettings(context), modulId);
        if (mapFileNames != null) {
            ModuleMapMode importMapMode = ModuleMapMode.INSTANCE;
            String importMapSetting = importMapMode.getMapFilename(context);
            // indexOfMode gives neither -1 nor 1 for the default mode, so one map task is loaded for
            // the whole module with an empty file name. Otherwise one task is loaded per listed
            // file.
            if (importMapMode.indexOfMode(importMapSetting) != -1 &&
                    importMapMode.indexOfMode(importMapSetting) != 1) {
                Level logLevel = Level.TRACE;
                Logger.log(logLevel, "retrieved ModuleMapFilename module " + modulId + " for import");

                TaskModel mapTask = getModelLoader(context).initMapTask(getMapFileIndex(context) , modulId, modulePath, "", context, getImportSettings(context));

                if (mapTask != null) {
                    Logger.log(logLevel, "merging task for import");

                    TaskModelHelper.mergeTasks(importTask, mapTask, modulId);
                }

                // Unlike the per-file branch, a failure here is only logged, and runImport still
                // runs on the base task alone.
                if (mapTask == null) {
                    Logger.error(context.getString(R.string.gps_importTaskReadIssueShort) +
                            "importData()  for module " + modulId + " could not be loaded.");
                }
            } else {
                // Counts files whose task could not be loaded; tasks that do load are merged into
                // importTask one by one in list order.
                int errorCount = 0;

                for (String mapFileName : mapFileNames) {
                    Level logLevel = Level.TRACE;
                    Logger.log(logLevel, "retrieved ModuleMapFilename module " + modulId + " file " + mapFileName + " for import");
                    // Used only for the log text; initMapTask receives the name as listed.
                    String resolvedMapFileName = getMapFileIndex(context).mapFileName(modulId, mapFileName);

                    TaskModel mapTask = getModelLoader(context).initMapTask(getMapFileIndex(context) , modulId, modulePath, mapFileName, context, getImportSettings(context));

                    if (mapTask != null) {
                        Logger.log(logLevel, "merging task and " + resolvedMapFileName + " for import");
                        TaskModelHelper.mergeTasks(importTask, mapTask, modulId);
                    }
                    if (mapTask == null) {
                        errorCount++;
                        Logger.error(context.getString(R.string.gps_importTaskReadIssueShort) +
                                "importData()  file " + mapFileName + " for module " + modulId + " could not be loaded.");
                    }
                }

                // The import is abandoned only when every file failed. An empty list also matches
                // because 0 equals 0, so it too restores the backup and returns this message.
                if (errorCount == mapFileNames.size()) {
                    String msg = "not a single map task for module " + modulId + " could be loaded!";
                    Logger.log(Level.ERROR, msg);
                    reportError(context, msg);
                    restoreBackup(modulePath);
                    return msg;
                }
            }


            // Set to false on outcomes where the module must not be recorded as imported.
            boolean saveImportModel = true;

            try {
                res = runImport(module, importTask, context, searchEnvelope, cancel, progressDialog);

                // 1: import finished, 4: import aborted
                if (res == 1) {
                    String mode = "map.0";
                    // Success still runs reloadModule, which deletes cached data (unless the
                    // module is online-only), removes the .ser/.jmp/.backup files and marks the
                    // module as not imported. This return also skips addImportedModule below.
                    reloadModule(mode, module, context);
                    cachedValues.clear();
                    return context.getString(R.string.gps_importCompleteAsterisk, module.getName());    // return success message

                } else if (res == 4) {
                    // restore previous model
                    restoreBackup(modulePath);
                    cachedValues.clear();
                    return context.getString(R.string.core_importAbort);
                }
            } catch (ImportException e) {
                // The first text carries the exception message for display; the second, with an
                // empty detail, is passed to the logger alongside it.
                String errMsg = context.getString(R.string.core_importError, module.getName(), e.getMessage());
                String ortsErrMsg = context.getString(R.string.core_importError, module.getName(), "");
                Logger.error(errMsg, ortsErrMsg);

                if (errorMsg.length() > 0) {
                    errorMsg.append("\n");
                }
                errorMsg.append(errMsg);

                // Recovery follows the flags. A non-retryable error reloads the module and skips
                // recording. A retryable one with keepPartial (isFinal) keeps the new files and
                // still records the module as imported. A retryable one without keepPartial
                // restores the backup. Example: WmtsMapImporter throws (msg, false, false) after a
                // full import, which takes the first path.
                if (!e.isRetryable()) {
                    // neu laden
                    String mode = "map.0";
                    saveImportModel = false;
                    reloadModule(mode, module, context);
                    cachedValues.clear();

                } else if (e.isFinal()) {
                    // module is now imported, update prefs
                } else {        // retryable
                    restoreBackup(modulePath);
                    saveImportModel = false;
                }

                reportError(context, errMsg);
            } catch (Exception e) {
                Logger.error(e);
                // neu laden
                String mode = "map.0";
                reloadModule(mode, module, context);
                cachedValues.clear();

                errorMsg.setLength(0);
                errorMsg.append(context.getString(R.string.roadbook_module_import_fail, module.getName()));
                reportError(context, errorMsg.toString());
                return errorMsg.toString();
            }
            if (saveImportModel) {
                // The last argument is true only when no search envelope limited the import.
                ModulePrefs.addImportedModule(context, module, (searchEnvelope != null ? false : true));
            }

            cachedValues.clear();
            // A cancel noticed this late still yields null, even if error text was collected.
            if (errorMsg.length()==0 || (cancel != null && cancel.isCancelled())) {
                return null;
            } else {
                return errorMsg.toString();
            }
        }
        else {

            // No map files are listed here. Online-only modules only log a warning; the others
            // also get the localized prefix and an error notification. Both cases restore the
            // backup and return the text.
            String errMsg = "local data loader importData()  could not retrieve map file(s) for module " + modulId;
            if (module.isOnlyOnline()) {    // Wenn Dataonly, dann keine Meldungen oder Reporting
                Logger.log(Level.WARN, errMsg);
            } else {
                errMsg = context.getString(R.string.gps_importTaskReadIssueShort) +  errMsg;
                Logger.error(errMsg);
                reportError(context, errMsg);
            }
            restoreBackup(modulePath);
            return errMsg;
        }
    }

    /**
     * The notifier receives key, message, total, count, so importSize comes before importCnt
     * there. Callers pass -1, -1 for messages without a count.
     */
    protected void reportProgress(String progressMsg, Context context, int importCnt, int importSize) {
        if (progressNotifier == null) {
            progressNotifier = SyncStatusManager.Companion.obtain(context);
        }
        progressNotifier.updateProgress(moduleKey, progressMsg, importSize, importCnt);
    }

    protected abstract boolean isSupportedModule(Module module);


    /**
     * Laedt die Basisaufgabe aus dem Datenverzeichnis und liest deren Koordinatensystem.
     */
    protected TaskModel loadBaseTask2(Context pContext) throws Exception {

        File moduleBasePath = ModulePrefs.getDataDirFile(pContext);

        TaskModel importTask = getModelLoader(pContext).initBaseTask(getMapFileIndex(pContext) , moduleBasePath, pContext, getImportSettings(pContext));

        if (importTask == null) {
            String errorMsg = pContext.getString(R.string.gpsMapManager_basetaskExist);
            Logger.log(Level.ERROR, "loadBaseTask() " + errorMsg);
            throw new Exception(errorMsg);
        }

        // Any failure while reading the SRID is replaced by a fixed message, so the original
        // exception is not propagated.
        try {
            srid = TaskModelHelper.getSrid(importTask);
        } catch (Exception e) {
            Logger.error("Ungültiges Koordinatensystem in der Basemap.");
            throw new Exception("Ungültiges Koordinatensystem in der Basemap.");
        }
        // Read only after a valid SRID was found, so both fields describe the same base task.
        coordinateSystemName = TaskModelHelper.getUnitName(importTask);

        return importTask;
    }

    protected void reportError(Context pContext, String msg) {
        if (progressNotifier == null)
            progressNotifier = SyncStatusManager.Companion.obtain(pContext);

        // Sends an ERROR status for the current module key, which importData2 only assigns after
        // its first progress report.
        progressNotifier.changeStatus(moduleKey, SyncStatusManager.Status.ERROR, msg);
    }

    /**
     * Undoes moveToBackup. Plain files now in the module directory are deleted and subdirectories
     * are kept. Each file from "bak" is copied back with its modification date, and "bak" is then
     * removed. Returns true only when a "bak" directory existed and was copied back. Without
     * "bak", the directory is left with no plain files.
     */
    public boolean restoreBackup(File modulePath) throws IOException {
        // Listet Dateien auf und loescht diese

        boolean isFileReplaced = false;
        if (modulePath != null && modulePath.exists() && modulePath.isDirectory()) {

            // Loesche alle Files
            File[] files = modulePath.listFiles();
            for (File l : files) {
                if (!l.isDirectory()) {
                    l.delete();
                }
            }


            File backupDir = new File(modulePath, "bak");
            if (backupDir.exists()) {
                if (backupDir.isDirectory()) {
                    files = backupDir.listFiles();

                    for (File l : files) {
                        // A subdirectory in "bak" stops the restore after the module's plain files
                        // have already been deleted.
                        if (l.isDirectory()) {
                            throw new RuntimeException("Should never reach here. Directory is not supported for restore.");
                        } else {
                            FileUtils.copyFileToDirectory(l, modulePath, true);
                        }
                    }
                    isFileReplaced = true;
                } else {
                    // A plain file named "bak" is discarded; deleteDirectory below then finds
                    // nothing and returns.
                    backupDir.delete();
                }
                FileUtils.deleteDirectory(backupDir);
            }
        }

        return isFileReplaced;
    }

    protected SessionClient getImportSettings(Context context)
    {
        // Fetched from the shared ConnectionManager on first use, then reused for every later call
        // on this instance.
        if (importSettings == null) {
            importSettings = ConnectionManager.getInstance().getOrLogin(context, -200);
        }
        return importSettings;
    }

    protected BaseMapFinder getMapFileIndex(Context context)
    {
        // Created once per importer instance and shared by importData2 and loadBaseTask2.
        if (mapFileIndex == null) {
            mapFileIndex = new BaseMapFinder();
        }
        return mapFileIndex;
    }

    protected ModelLoader getModelLoader(Context context)
    {
        // Created once per importer instance; both loadBaseTask2 and the map task loading in
        // importData2 go through it.
        if (modelLoader == null) {
            modelLoader = new ModelLoader();
        }
        return modelLoader;
    }

}
