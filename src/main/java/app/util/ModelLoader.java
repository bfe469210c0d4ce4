/*
 * Builds the app's map task model. It reads zipped XStream task files, converts outdated ones,
 * merges a base map with module models, and keeps the results in a static in-memory cache keyed by
 * name. buildMergedTask starts from the serialized base map in the data directory and merges
 * modules that are both imported and selected, plus an optional non-map-app jump file.
 * loadSelectedModules2 asks a BaseMapFinder over a session whether the cached base map and module
 * files are current, obtains them through the finder when they are not, and merges them. Both
 * paths end in storeTask, which applies saved visibility settings before caching. CRC values in
 * SharedPreferences tie each cached file to the source it came from.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.thoughtworks.xstream.XStream;

import de.garverex.riwajump.model.TaskModel;
import de.garverex.riwajump.model.io.XStreamUtil;
import de.garverex.riwajump.model.layerable.AbstractLayerableModel;
import de.garverex.riwajump.model.layerable.CategoryModel;
import de.garverex.riwajump.model.layerable.ViewCategory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import app.cache.ModulePrefs;
import logging.Logger;
import app.basemap.BaseMapFinder;
import app.mode.ModuleMapMode;
import app.net.status.SessionClient;
import de.garverex.android.module.Module;
import de.garverex.android.map.R;

import static org.tinylog.Level.TRACE;

public class ModelLoader {
    /**
     * Shared by every instance and every call. The task XStream setup comes from XStreamUtil, and
     * the constructor adds type permissions to this same object.
     */
    private static final XStream xstream = XStreamUtil.getTaskXStream();

    /**
     * Process-wide cache of finished task models, keyed by the name passed to storeTask, for
     * example "map.0". ConcurrentHashMap rejects null keys, which is why getCachedTask checks for
     * null first.
     */
    private static Map<String, TaskModel> cachedTasks = new ConcurrentHashMap<String, TaskModel>(4);

    public ModelLoader() {
        // Each construction widens the allowed types on the shared static XStream so that fromXML
        // accepts the model classes and JTS geometry classes. The permission then holds for every
        // later read through any instance.
        xstream.allowTypesByWildcard(new String[]{
                "de.garverex.riwajump.model.**",
                "org.locationtech.jts.**",
        });
    }

    /**
     * Fallback reader for task files that could not be parsed or are too old. It first runs
     * ProjectConverter on the file with target version 20, then opens the same file afresh and
     * reads its first zip entry as the task. The caller's streams are passed in only so they can
     * be closed on failure; on success they stay open and deserializeTask's finally closes them.
     */
    private TaskModel readTaskFromZip(Context context, String ziPfileName, InputStream inputStream, ZipInputStream zipInputStream, File inFile) throws IOException {
        ProjectConverter.convertTask(context, inFile, "dummy", 20, false);
        FileInputStream in = null;
        ZipInputStream zipIn = null;
        try {
            in = new FileInputStream(inFile);
            zipIn = new ZipInputStream(in);
            // Only the first zip entry is read; any further entries are ignored.
            zipIn.getNextEntry();
            TaskModel taskModel;
            try {
                // After getNextEntry, the zip stream yields that entry's uncompressed bytes, so
                // XStream parses the entry directly.
                taskModel = (TaskModel) xstream.fromXML(zipIn);
            } catch (Exception e) {
                String logMsg = String.format(context.getString(R.string.TASK_READ_FAILED), ziPfileName, e.getLocalizedMessage());
                Logger.error(logMsg);
                // Wrapping keeps the failure within the declared IOException, with the formatted
                // message and the original exception as its cause.
                throw new IOException(logMsg, e);
            }
            // On success only the streams opened here are closed; the caller's stay open.
            IOUtils.closeQuietly(zipIn);
            IOUtils.closeQuietly(in);
            return taskModel;
        } catch (Throwable t) {
            // on failure the caller's streams are released as well, unless already replaced by the new ones
            IOUtils.closeQuietly(zipIn != null ? zipIn : zipInputStream);
            IOUtils.closeQuietly(in != null ? in : inputStream);
            throw t;
        }
    }

    /**
     * Null is answered directly because ConcurrentHashMap.get throws NullPointerException on a
     * null key. An unknown key also yields null.
     */
    public static TaskModel getCachedTask(String key) {
        if (key == null) return null;
        return cachedTasks.get(key);
    }

    /**
     * Keeps the imported keys that also occur in selectedKeys, in imported order, duplicates
     * included. For example, imported [3, 5, 7] and selected [7, 3] give [3, 7]. Each contains
     * call is a linear scan of selectedKeys.
     */
    private List<Integer> intersect(List<Integer> importedKeys, List<Integer> selectedKeys) {
        List<Integer> selected = new ArrayList<Integer>(importedKeys.size());
        for (Integer imported : importedKeys) {
            if (selectedKeys.contains(imported)) {
                selected.add(imported);
            }
        }
        return selected;
    }

    /**
     * Returns the model for a non-map-app module file. It reuses a serialized copy under
     * files/ext<moduleKey> when the jump file's CRC32 matches the one stored in preferences, and
     * rebuilds that copy otherwise. A missing jump file or any IOException yields null; the
     * IOException case is logged, not thrown.
     */
    private TaskModel loadModuleFile(Context context, File file, int moduleKey) {
        TaskModel taskModel = null;
        File jumpFile = file;
        try {
            File baseDir = file.getParentFile();
            String fileName = file.getName();
            String modelName = FilenameUtils.getBaseName(fileName);
            // The extension comparison ignores case, so "Model.SER" also counts.
            boolean serDeser = ("." + FilenameUtils.getExtension(fileName)).equalsIgnoreCase(".ser");
            // a ".ser" file is replaced by the jump file of the same base name
            if (serDeser)
                jumpFile = new File(baseDir, FileNames.toJmpName(modelName));
            // A missing jump file returns null without logging.
            if (!jumpFile.exists()) return null;

            // if module file was already imported, don't import again
            String key = PrefKeys.keyFor(moduleKey, jumpFile.getName(), true);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A stored 0 means no checksum has been recorded yet, so a never-imported module takes
            // the rebuild path unless its CRC happens to be 0.
            long crc = prefs.getLong(key, 0l); // 0 = default value
            long newCrc = FileUtils.checksumCRC32(jumpFile);

            //find target directory for module
            File targetDir = new File(context.getFilesDir(), "ext" + moduleKey);
            //deserialize serialized object before merge if possible
            File jmpSerFile = new File(targetDir, FileNames.toSerName(jumpFile.getName()));
            // Both conditions are needed. A matching CRC alone does not prove the serialized copy
            // still exists, and an existing copy with a different CRC belongs to an older jump
            // file.
            if (crc == newCrc && jmpSerFile.exists()) {
                //serialized module with latest checksum exists, deserialise
                taskModel = TaskModelHelper.loadTask(context, targetDir, jmpSerFile.getName());
            } else {
                //serialized module does not exists or is outdated
                File targetFile = new File(targetDir, jumpFile.getName());
                // The original file is left untouched; conversion and deserialization work on the
                // copy in targetDir.
                FileUtils.copyFile(jumpFile, targetFile);
                ProjectConverter.convertFile(context, targetFile, "dummy", 20);
                // Reading through deserializeTask gives a still-outdated or unreadable copy the
                // conversion fallback as well.
                taskModel = deserializeTask(context, targetDir, targetFile.getName(), true);
                //save new checksum in preferences
                if (FileNames.saveModel(context, targetDir, targetFile.getName(), taskModel) != null) {
                    PrefKeys.putLongPref(prefs, key, newCrc);
                }
            }

        } catch (IOException e) {
            // Only IOException is handled here; unchecked exceptions from the helpers propagate to
            // the caller.
            Logger.error(context.getString(R.string.LOAD_ERROR_PREFIX) + " file " + jumpFile.getName() + " for module " + moduleKey + " could not be loaded.");
            return null;
        }
        return taskModel;
    }

    /**
     *  clear this Model cache
     */
    public static void clearCache() {
        cachedTasks.clear();
    }

    /**
     * Caches task under frag after applying the visibility settings saved for frag; a null task
     * removes the entry instead. The task object is changed in place, so the caller's reference
     * shows the same visibility state.
     */
    public static void storeTask(Context context, String frag, TaskModel task) {
        if (task == null) {
            cachedTasks.remove(frag);
        } else {
            // apply the content visibility state before funnel in the cache
            Map<String, Boolean> categories = TaskModelHelper.getViewCategoryVisibility(context, frag);
            Map<String, Boolean> layerables = TaskModelHelper.getSublayerVisibility(context, frag);
            Collection<AbstractLayerableModel> allLayerables = TaskModelHelper.getAllLayerables(task);
            // First pass: for each layerable, a saved view-category flag and a saved layer flag
            // are applied when present. Absent entries leave the model's current values.
            for (AbstractLayerableModel layerable : allLayerables) {
                ViewCategory viewModel = layerable.getViewCategory();

                viewModel.isLayersVisible();

                if (categories != null) {
                    Boolean isVisible = categories.get(viewModel.getViewName());
                    // A null Boolean, like an absent view name, leaves the category unchanged.
                    if (isVisible != null)
                        viewModel.setLayersVisible(isVisible);
                }
                if (layerables != null && layerables.containsKey(layerable.getKey())) {
                    layerable.setVisible(layerables.get(layerable.getKey()));
                }
            }
            // This second pass runs after the per-layer pass, so a category setting overrides the
            // individual flags of the layers inside that category.
            if (layerables != null && layerables.size() > 0) {
                // now apply the category model setting
                for (Map.Entry<String, Boolean> setting : layerables.entrySet()) {
                    // Category setting keys have three parts joined by "@": the category name, a
                    // second part passed to getSubcategoriesIn together with frag, and the
                    // CategoryModel class name. Other keys are skipped here. For example,
                    // "Roads@Base@" followed by that class name gives the name "Roads" and the
                    // second part "Base".
                    String[] keys = setting.getKey().split("@");
                    if (keys.length == 3 && keys[2].equals(CategoryModel.class.getName())) {
                        Collection<CategoryModel> categoryModels = TaskModelHelper.getSubcategoriesIn(frag, keys[1], task);
                        // Only the first category with a matching name is changed, because of the
                        // break below.
                        for (CategoryModel catModel : categoryModels) {
                            if (catModel.getName().equals(keys[0])) {
                                boolean newValue = false;
                                // A null saved value counts as hidden.
                                if (setting.getValue() != null) newValue = setting.getValue();
                                catModel.setVisible(newValue);
                                //set visibility of all layers in category
                                List<AbstractLayerableModel> categoryLayerables = TaskModelHelper.getLayerablesOf(catModel);
                                // Every layerable of the category receives the category's new
                                // flag.
                                for (AbstractLayerableModel layerable : categoryLayerables) {
                                    layerable.setVisible(newValue);
                                }
                                break;
                            }
                        }
                    }
                }
            }
            // Stored last, so the cache exposes the model only after all settings have been
            // applied.
            cachedTasks.put(frag, task);
        }
    }

    /**
     * Writes the list that ModulePrefs.filterSelectedModules returns for this key and info back
     * under the selected-modules preference. It is called when a module's model could not be
     * loaded.
     */
    private void deselectModule(SharedPreferences prefs, int moduleKey, String info) {
        List<Module> selectedModules = ModulePrefs.filterSelectedModules(prefs, moduleKey, info);
        ModulePrefs.saveModules(prefs, "de.garverex.map.module.selected.modules", selectedModules);
    }

    /**
     * Returns null when the finder reports no base map for targetDir. Otherwise it loads and
     * initializes basemap.jmp from targetDir and writes it back through FileNames.saveModel. Load
     * errors propagate as IOException.
     */
    public TaskModel initBaseTask(BaseMapFinder finder, File targetDir, Context context, SessionClient session) throws IOException {
        TaskModel baseTask = null;
        Logger.log(TRACE, "try initBaseTask ");
        if (finder.findBaseMap(session, targetDir) != null) {
            baseTask = loadTask(context, targetDir, "basemap.jmp");
            FileNames.saveModel(context, targetDir, "basemap.jmp", baseTask);
        }
        return baseTask;
    }

    /**
     * Follows the same flow as initBaseTask for one module map file, whose name the finder derives
     * from the module key and location. Any load exception is logged and gives null instead of
     * propagating, and only a loaded model is saved.
     */
    public TaskModel initMapTask(BaseMapFinder finder, Integer moduleKey, File targetDir, String mapLocation, Context context, SessionClient session) {
        TaskModel mapTask = null;
        String mapName = finder.mapFileName(moduleKey, mapLocation);
        Logger.log(TRACE, "try initMapTask " + mapName);
        if (finder.findMapFile(session, targetDir, moduleKey, mapLocation) != null) {
            try {
                mapTask = loadTask(context, targetDir, mapName);
            } catch (Exception e) {
                Logger.error("could not load model for " + mapName);
            }
            if (mapTask != null)
                FileNames.saveModel(context, targetDir, mapName, mapTask);
        }
        return mapTask;
    }

    public TaskModel loadTask(Context context, File basedir, String serModelName) throws IOException {
        return deserializeTask(context, basedir, serModelName, true);
    }

    /**
     * Deserialize task
     *
     * @param initModel    if true then the model is initialized after loading
     */
    public TaskModel deserializeTask(Context context, File basedir, String serModelName, boolean initModel) throws IOException {
        // Reads the zipped XStream task from basedir/serModelName. A model that fails to parse, or
        // whose project version is below 20, is converted and read again by readTaskFromZip. The
        // finally closes both stream variables on every path, and closeQuietly ignores nulls.
        FileInputStream in = null;
        ZipInputStream zipInputStream = null;
        TaskModel taskModel;
        try {
            // A missing file makes FileInputStream throw FileNotFoundException, an IOException,
            // before the fallback can run, so that error reaches the caller.
            File inFile = new File(basedir, serModelName);
            in = new FileInputStream(inFile);
            zipInputStream = new ZipInputStream(in);
            zipInputStream.getNextEntry();
            try {
                taskModel = (TaskModel) xstream.fromXML(zipInputStream);
                // For example, a file stored with project version 18 fails this check. The
                // exception thrown here is caught by the catch just below, with the same effect as
                // a parse error.
                if (taskModel.getPrjversion() < 20) {
                    String logMsg = String.format(context.getString(R.string.OUTDATED_PROJECT_VERSION), taskModel.getPrjversion(), 20);
                    throw new Exception(logMsg);
                }
            } catch (Exception e) {
                // outdated or unreadable: convert the project and read it again
                taskModel = readTaskFromZip(context, serModelName, in, zipInputStream, inFile);
            }
            // The "LOCAL_DATASOURCES" entry is dropped from every loaded model, whether it was
            // read directly or after conversion.
            taskModel.getBlackboard().remove("LOCAL_DATASOURCES");
            // With initModel false, the caller receives the deserialized model without
            // initialization.
            if (initModel) TaskModelHelper.initTask(taskModel);
        } finally {
            IOUtils.closeQuietly(zipInputStream);
            IOUtils.closeQuietly(in);
        }
        return taskModel;
    }

    /**
     * Creates a new task by merging the base map with the imported and selected modules.
     *
     * @param modelName    will be stored in the cache under this name
     * @param baseTask     key of the non map app module, -1 for none
     * @param setExclusion modules to skip when replacing, null for none
     * @param targetJMPs   for non mapapp import the target jmp, null for none
     * @param replace      replace the module in the merged task instead of adding it
     */
    public void buildMergedTask(Context context, String modelName, int baseTask, List<Integer> setExclusion, File targetJMPs, boolean replace) throws Exception {
        // Works only from local files and preferences; no finder or session is involved.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        //Load basetask
        File basedir = ModulePrefs.getDataDirFile(context);
        File baseTaskFile = new File(basedir, "basemap.jmp.ser");
        Date date = new Date(baseTaskFile.lastModified());
        String p_date = date.toString();
        Logger.log(TRACE, "base map file date " + p_date);
        // A null result means the base map could not be loaded. The method then fails with both
        // messages, and nothing is cached.
        TaskModel taskModel = TaskModelHelper.loadTask(context, basedir, "basemap.jmp.ser");
        if (taskModel == null) {
            String s1 = context.getString(R.string.BASE_MAP_NOT_LOADED);
            String s2 = context.getString(R.string.BASE_MAP_MISSING_HINT);
            throw new Exception(s1 + " " + s2);
        }
        //Merge imported modules (= selected && installed modules)
        List<Integer> imported = ModulePrefs.getImportedKeys(prefs);

        StringBuilder buf = new StringBuilder("imported modules: ");
        for (Integer key : imported)
            buf.append(key).append(" ");

        List<Integer> selected = ModulePrefs.getSelectedKeys(prefs);

        buf.append("; content selection: ");
        for (Integer key : selected)
            buf.append(key).append(" ");
        Logger.log(TRACE, buf.toString());

        // Only modules that are both imported and selected are merged, in imported order, so merge
        // order follows ModulePrefs.getImportedKeys.
        List<Integer> moduleKeys = intersect(imported, selected);
        for (Integer key : moduleKeys) {
            // The Integer key and the int baseTask compare by value after unboxing. With replace
            // false, nothing is skipped. For example, with replace true, baseTask 4 and exclusion
            // [9], keys 4 and 9 are skipped, so module 4 enters only through targetJMPs below.
            if (replace && (key == baseTask || setExclusion != null && setExclusion.contains(key)))
                // skip the module that gets replaced and the excluded ones
                continue;
            TaskModel taskModule;
            //Loads and deserialises update task
            File moduleDir = ModulePrefs.getModuleDir(context, key);
            // A missing module directory is logged and skipped; merging continues with the next
            // key.
            if (!moduleDir.exists()) {
                Logger.error("Modul " + key + ": " + context.getString(R.string.MODULE_DIR_MISSING));
                continue; // try next module
            }

            // Each file that isModuleFile accepts is merged on its own, in listing order. Files
            // that fail to load are logged and skipped.
            for (String name : moduleDir.list()) {
                if (ModulePrefs.isModuleFile(name, key)) {
                    File modelFile = new File(moduleDir, name);
                    Date mDate = new Date(modelFile.lastModified());
                    String mdate = mDate.toString();
                    taskModule = TaskModelHelper.loadTask(context, moduleDir, name);
                    if (taskModule != null) {
                        Logger.log(TRACE, "merging baseTask and " + name + " (" + mdate + ")");
                        TaskModelHelper.mergeTasks(taskModel, taskModule, key);
                    } else {
                        Logger.error(context.getString(R.string.LOAD_ERROR_PREFIX) + " file " + name + " (" + mdate + ") for module " + key + " could not be loaded.");
                    }
                }
            }
        }

        // Merge in the target jump file of a non mapapp module
        if (baseTask > 0) {

            TaskModel moduleModel = null;
            if (targetJMPs == null) {
                Logger.error("no jump file defined for non map app module key " + baseTask);
            } else if (!targetJMPs.exists()) {
                Logger.error("jump file " + targetJMPs.getName() + " does not exist for non map app module key " + baseTask);
            } else if (!targetJMPs.canRead()) {
                Logger.error("jump file " + targetJMPs.getName() + " is not readable, non map app module key " + baseTask);
            } else {
                // The checks above only establish that the file exists and is readable;
                // loadModuleFile can still return null.
                moduleModel = loadModuleFile(context, targetJMPs, baseTask);
                if (moduleModel != null) {
                    // Both branches make the same mergeTasks call. replace only changes the log
                    // text here and, earlier, which module keys were skipped.
                    if (!replace) {
                        Logger.log(TRACE, "merging baseTask and " + targetJMPs.getName() + " adding " + baseTask);
                        TaskModelHelper.mergeTasks(taskModel, moduleModel, baseTask);
                    } else {
                        Logger.log(TRACE, "merging baseTask and " + targetJMPs.getName() + " replacing " + baseTask);
                        TaskModelHelper.mergeTasks(taskModel, moduleModel, baseTask);
                    }
                } else {
                    Logger.error(context.getString(R.string.LOAD_ERROR_PREFIX) + " file " + targetJMPs.getName() + " for module " + baseTask + " could not be loaded.");
                }
            }
        }
        // Cached under modelName even when the optional module failed, so the result may be the
        // base map with only some modules merged.
        storeTask(context, modelName, taskModel);
    }

    /**
     * Merges all modules selected by the user into one model instance.
     *
     * @param baseTask        module key used to obtain the session
     * @param cacheModel      will be stored in the local cache using this key
     * @param selectedModules keys of the modules to merge
     */
    public void loadSelectedModules2(Context context, int baseTask, String cacheModel, List<Integer> selectedModules) throws Exception {
        String moduleBaseName;
        String funcName = "loadSelectedModules";

        SessionClient session = null;
        File target;
        File filePath;
        TaskModel taskModel = null;
        SharedPreferences prefs;
        BaseMapFinder finder;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        finder = new BaseMapFinder();
        // The session for baseTask is used for every finder call below.
        session = ConnectionManager.getInstance().getOrLogin(context, baseTask );


        target = ModulePrefs.getFilesDir(context);
        // Names in the app files dir, captured once. The base map and module file lookups below
        // check this list, so files obtained during this call do not appear in it.
        String[] list = context.fileList();
        StringBuilder buf = new StringBuilder();
        boolean baseMapExists = false;
        for (String s : list) {
            buf.append(s).append(" ");
            if (s.equals("basemap.jmp")) {
                baseMapExists = true;

            }
        }
        Logger.log(TRACE, "existing cached files: " + buf.toString());
        boolean isCurrent = false;
        // The base map counts as current only when the file exists, a CRC is stored, and the
        // finder answers true; a null answer counts as not current.
        if (baseMapExists && prefs.contains("de.garverex.crc.basemap.jmp")) {
            Boolean current = finder.isBaseMapCurrent(session, prefs.getLong("de.garverex.crc.basemap.jmp", 0l));
            if (current != null && current) {
                isCurrent = true;
            }
        }
        Logger.log(TRACE, "loadSelectedModules() baseMap exists? " + baseMapExists + ", isCurrent? " + isCurrent);

        // 1) fetch the base map when it is missing or outdated
        if (!baseMapExists || !isCurrent) {

            // The CRC is requested before initBaseTask runs. If either the CRC or the model is
            // null, the stored CRC stays as it was.
            Long crc = finder.getBaseMapCrc(session);
            taskModel = initBaseTask(finder, target, context, session);
            if (crc != null && taskModel != null) {
                // The CRC is stored only after the base map was fetched and loaded.
                PrefKeys.putLongPref(prefs, "de.garverex.crc.basemap.jmp", crc);
            }
        }
        // 2) otherwise use the cached base map
        if (isCurrent) {
            // isCurrent is false whenever step 1 ran, so at most one of the two steps runs. If the
            // cached file cannot be loaded, it is obtained again without changing the stored CRC.
            taskModel = TaskModelHelper.loadTask(context, target, "basemap.jmp");
            if (taskModel == null) {
                taskModel = initBaseTask(finder, target, context, session);
            } else {
                Logger.log(TRACE, "using deserialised baseTask");
            }
        }

        // A base map failure from either step ends the call before any module is merged and before
        // the cache is touched.
        if (taskModel == null) {
            String s1 = context.getString(R.string.BASE_MAP_NOT_LOADED);
            Logger.error(s1);
            throw new Exception(s1);
        }

        // 3) merge all selected modules
        for (Integer moduleKey : selectedModules) {
            List<String> maplocations = null;
            // A null list is logged at the end, and the module is skipped without being
            // deselected.
            maplocations = finder.getModuleFileNames(session, moduleKey);
            if (maplocations != null) {
                ModuleMapMode module = ModuleMapMode.INSTANCE;
                String mode = module.getMapFilename(context);
                // A mode index other than -1 and 1, for example 0 or 2, selects one map file per
                // module with an empty location. Index -1 or 1 selects one file per location
                // returned by the finder.
                if (module.indexOfMode(mode) != -1 && module.indexOfMode(mode) != 1) {
                    // in this mode a single map file without location is used
                    String location = "";
                    Logger.log(TRACE, "retrieved ModuleMapFilename module " + moduleKey + " file " + location);
                    moduleBaseName = finder.mapFileName(moduleKey, location);
                    // Each location gets its own preference key, so CRCs are tracked per map file.
                    String key = PrefKeys.keyFor(moduleKey, location, false);
                    filePath = null;
                    // now check whether the file is current and exists, otherwise import it from the server

                    // is there a local file?
                    for (String file : list) {
                        if (file.equals(moduleBaseName)) {
                            filePath = context.getFileStreamPath(file);
                            if (prefs.contains(key)) {
                                long crc = prefs.getLong(key, 0l); // 0 = default value
                                Boolean pCurret = finder.isModuleCurrent(session, moduleKey, location, crc);
                                if (pCurret != null && pCurret) {
                                    break;
                                }
                                Logger.log(TRACE, moduleKey + " cached file " + file + " is not up-to-date.");
                            }
                            filePath = null;
                            break;
                        }
                    }// for

                    TaskModel moduleModel = null;
                    if (filePath == null) {
                        // As with the base map, the CRC is recorded only when both the CRC and the
                        // model were obtained.
                        Long crc = finder.getModuleCrc(session, moduleKey, location);
                        moduleModel = initMapTask(finder, moduleKey, target, location, context, session);
                        if (crc != null && moduleModel != null) {
                            PrefKeys.putLongPref(prefs, key, crc);
                        }
                    }
                    if (filePath != null) {
                        // If the cached file cannot be loaded, it is obtained again through
                        // initMapTask without updating the stored CRC.
                        moduleModel = TaskModelHelper.loadTask(context, target, moduleBaseName);
                        if (moduleModel == null) {
                            moduleModel = initMapTask(finder, moduleKey, target, location, context, session);
                        } else {
                            Logger.log(TRACE, moduleKey + " using deserialized file " + moduleBaseName);
                        }
                    }

                    if (moduleModel != null) {
                        Logger.log(TRACE, "merging baseTask and " + moduleBaseName);
                        TaskModelHelper.mergeTasks(taskModel, moduleModel, moduleKey);
                    } else {
                        Logger.error(context.getString(R.string.LOAD_ERROR_PREFIX) + funcName + "() file " + location + " for module " + moduleKey + " could not be loaded.");
                        // The failure is logged and the module passed to deselectModule; the
                        // remaining modules are still merged.
                        deselectModule(prefs, moduleKey, context.getString(R.string.MODULE_LOAD_FAILED_INFO));
                    }

                } else {
                    // Repeats the single-file steps for each location, each with its own
                    // preference key.
                    for (String location : maplocations) {
                        Logger.log(TRACE, "retrieved ModuleMapFilename module " + moduleKey + " file " + location);
                        moduleBaseName = finder.mapFileName(moduleKey, location);
                        String key = PrefKeys.keyFor(moduleKey, location, false);
                        filePath = null;
                        // now check whether the file is current and exists, otherwise import it from the server

                        // is there a local file?
                        for (String file : list) {
                            if (file.equals(moduleBaseName)) {
                                filePath = context.getFileStreamPath(file);
                                if (prefs.contains(key)) {
                                    long crc = prefs.getLong(key, 0l); // 0 = default value
                                    Boolean pCurret = finder.isModuleCurrent(session, moduleKey, location, crc);
                                    if (pCurret != null && pCurret) {
                                        break;
                                    }
                                    Logger.log(TRACE, moduleKey + " cached file " + file + " is not up-to-date.");
                                }
                                filePath = null;
                                break;
                            }
                        }// for

                        TaskModel moduleModel = null;
                        if (filePath == null) {
                            Long crc = finder.getModuleCrc(session, moduleKey, location);
                            moduleModel = initMapTask(finder, moduleKey, target, location, context, session);
                            if (crc != null && moduleModel != null) {
                                PrefKeys.putLongPref(prefs, key, crc);
                            }
                        }
                        if (filePath != null) {
                            moduleModel = TaskModelHelper.loadTask(context, target, moduleBaseName);
                            if (moduleModel == null) {
                                moduleModel = initMapTask(finder, moduleKey, target, location, context, session);
                            } else {
                                Logger.log(TRACE, moduleKey + " using deserialized file " + moduleBaseName);
                            }
                        }

                        if (moduleModel != null) {
                            Logger.log(TRACE, "merging baseTask and " + moduleBaseName);
                            TaskModelHelper.mergeTasks(taskModel, moduleModel, moduleKey);
                        } else {
                            Logger.error(context.getString(R.string.LOAD_ERROR_PREFIX) + funcName + "() file " + location + " for module " + moduleKey + " could not be loaded.");
                            deselectModule(prefs, moduleKey, context.getString(R.string.MODULE_LOAD_FAILED_INFO));
                        }
                    }
                }
                // An empty list only triggers this warning. In per-location mode it merges
                // nothing, while in single-file mode the empty-location file was still tried
                // above.
                if (maplocations.isEmpty()) {
                    Logger.warn(context.getString(R.string.LOAD_ERROR_PREFIX) + funcName + "() files for module " + moduleKey + " could not be retrieved.");
                }
            } else {
                Logger.error(context.getString(R.string.LOAD_ERROR_PREFIX) + funcName + "() files for module " + moduleKey + " could not be retrieved.");
            }
        }
        // store in the cache
        storeTask(context, cacheModel, taskModel);
    }

    public void loadDefaultMap(Context context) throws Exception {
        // Builds the default map and caches it as "map.0". -1 skips the non-map-app module step,
        // and replace false means no imported module is skipped.
        buildMergedTask(context, "map.0", -1, null, null, false);
    }

}
