package app.cache;

import app.basemap.BaseMapFinder;

import logging.Logger;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.util.ConnectionManager;
import app.net.status.SessionClient;

import de.garverex.android.module.Module;

import java.io.File;
import java.text.Collator;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import res.StringResources;

/**
 * Keeps module lists as string sets of marshalled modules in the default shared preferences; every
 * load first migrates the legacy keys.
 */
public class ModulePrefs {
    private static final Integer ZERO_KEY = 0;
    private static final String ZERO_KEY_TEXT = ZERO_KEY.toString();

    /**
     * Example: key 12 matches "12_a.ser" but not "120_a.ser", because the prefix includes the
     * underscore.
     */
    public static boolean isModuleFile(String fileName, Integer key) {
        String prefix = key + "_";
        return fileName.startsWith(prefix) && fileName.endsWith(".ser");
    }

    private static void showModuleInfoError(Context context, Exception e) {
        (new AlertDialog.Builder(context)).setMessage("could not get module info " + e.getLocalizedMessage()).setNeutralButton(StringResources.OK_BUTTON, (DialogInterface.OnClickListener) null).show();
    }

    private static void showMessageDialog(Context context) {
        (new AlertDialog.Builder(context)).setMessage(StringResources.MODULE_NOT_FOUND_MESSAGE).setNeutralButton(StringResources.OK_BUTTON, (DialogInterface.OnClickListener) null).show();
    }

    private static List<String> listFiles(Context context, boolean excludeDataFiles) {
        List<String> result = new ArrayList();
        for (String file : context.fileList()) {
            boolean isDataFile = file.endsWith(".jmp") || file.endsWith(".ser");
            // excludeDataFiles keeps only files that are not data files; false keeps only .jmp and
            // .ser files.
            if (excludeDataFiles ? !isDataFile : isDataFile) {
                result.add(file);
            }
        }
        return result;
    }

    public static List<String> listModuleFiles(Context context) {
        return listFiles(context, false);
    }

    private static Module findModuleByKey(List<Module> modules, int key) {
        for (Module module : modules) {
            if (module.getKey().equals(key)) {
                return module;
            }
        }
        return null;
    }

    /**
     * In offline or import-enabled state only the stored imported modules are listed; otherwise
     * the server list is merged with the imported ones and then sorted.
     */
    public static List<Module> buildModuleList(List<Module> allModules, Context context, String importMode) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isImportMode = ConnectionManager.getMode(context, importMode) == ConnectionManager.ConnectionMode.IMPORT;
        List<Integer> selectedKeys = isImportMode ? getLastImportedKeys(prefs) : getSelectedKeys(prefs);
        List<Module> importedModules = getImportedModules(prefs);
        if (ConnectionManager.isOffline(context, importMode) || ConnectionManager.isImportEnabled(context)) {
            List<Module> modules = new ArrayList();
            for (Module module : importedModules) {
                String key = module.getKey().toString();
                // modules 1174 and 1038 are never listed
                if (!"1174".equals(key) && !"1038".equals(key)) {
                    String dates = getModuleDownloadDates(context, module.getKey());
                    String status;
                    if (module.isOnlyOnline()) {
                        status = context.getString(StringResources.ONLY_ONLINE_TEXT);
                    } else {
                        status = String.format(context.getString(StringResources.AVAILABLE_FORMAT), dates);
                    }
                    module.setAvailability(status);
                    markSelected(selectedKeys, module);
                    // With import enabled, online-only modules are left out of the list.
                    if (!module.isOnlyOnline() || !ConnectionManager.isImportEnabled(context)) {
                        modules.add(module);
                    }
                }
            }
            return modules;
        } else {
            List<Module> finalModules = new ArrayList();
            if (allModules != null) {
                String notImportedText = isImportMode ? "" : context.getString(StringResources.NOT_IMPORTED_TEXT);
                for (Module moduleFile : allModules) {
                    String key = moduleFile.getKey().toString();
                    if (!"1174".equals(key) && !"1038".equals(key) && moduleFile.isMobile()) {
                        if (moduleFile.isOnlyOnline()) {
                            moduleFile.setAvailability(context.getString(StringResources.ONLY_ONLINE_TEXT));
                        } else if (containsModuleInList(moduleFile, importedModules)) {
                            String status;
                            if (isImportMode) {
                                String dates = getModuleDownloadDates(context, moduleFile.getKey());
                                String importStatus = getImportStatus(context, moduleFile, importedModules);
                                status = String.format(context.getString(StringResources.IMPORT_STATUS_FORMAT), dates, importStatus);
                            } else {
                                status = context.getString(StringResources.ALREADY_IMPORTED_TEXT);
                            }
                            moduleFile.setAvailability(status);
                            // Not null here, because containsModuleInList just matched, provided
                            // Module.equals agrees with key equality.
                            Module moduleInstalled = findModuleByKey(importedModules, moduleFile.getKey());
                            moduleFile.setFullImport(moduleInstalled.isFullImport());
                            moduleFile.setExtraAttribute("wmts_layer_timestamp", moduleInstalled.getExtraAttribute("wmts_layer_timestamp"));
                        } else {
                            moduleFile.setAvailability(notImportedText);
                        }
                        markSelected(selectedKeys, moduleFile);
                        finalModules.add(moduleFile);
                    }
                }
            }
            // Adds imported offline modules the server list lacks; containsModule prevents
            // duplicates.
            for (Module module : importedModules) {
                if (!module.isOnlyOnline() && !containsModule(finalModules, module)) {
                    String dates = getModuleDownloadDates(context, module.getKey());
                    String status;
                    if (isImportMode) {
                        String importStatus = getImportStatus(context, module, importedModules);
                        status = String.format(context.getString(StringResources.IMPORT_STATUS_FORMAT), dates, importStatus);
                    } else {
                        status = String.format(context.getString(StringResources.AVAILABLE_FORMAT), dates);
                    }
                    module.setAvailability(status);
                    markSelected(selectedKeys, module);
                    finalModules.add(module);
                }
            }
            // In import mode online-only modules sort after the others; the rest are sorted by
            // name.
            Collections.sort(finalModules, new ModuleComparator(ConnectionManager.getMode(context, importMode) == ConnectionManager.ConnectionMode.IMPORT));
            return finalModules;
        }
    }

    /**
     * Converts the old "key_name[_onlyonline[_full]]" strings to marshalled modules, then removes
     * the old key so this runs only once.
     */
    private static void migrateLegacyPrefs(SharedPreferences pref, String key) {
        if (key.equals("de.garverex.map.module.imported.modules") && pref.contains("de.garverex.map.module.importedmodules")) {
            Set<String> importedModuleStrings = pref.getStringSet("de.garverex.map.module.importedmodules", new HashSet(0));
            List importedModules = new ArrayList(importedModuleStrings.size());
            Iterator iterator = importedModuleStrings.iterator();
            while (iterator.hasNext()) {
                String element = (String) iterator.next();
                String[] splitted = element.split("_");
                // Entries without a name part are dropped; a non-numeric key throws
                // NumberFormatException.
                if (splitted != null && splitted.length > 1) {
                    Integer moduleKey = Integer.parseInt(splitted[0]);
                    Module module = new Module(new HashMap());
                    module.setExtraAttribute("mod_key", moduleKey);
                    module.setExtraAttribute("mod_name", splitted[1]);
                    module.setExtraAttribute("mod_link_mod_admin_name", splitted[1]);
                    if (splitted.length > 2) {
                        module.setExtraAttribute("mod_onlyonline", splitted[2].equals("1"));
                    }
                    if (splitted.length > 3) {
                        module.setFullImport(splitted[3].equals("1"));
                    }
                    importedModules.add(module);
                }
            }
            saveModules(pref, "de.garverex.map.module.imported.modules", importedModules);
            pref.edit().remove("de.garverex.map.module.importedmodules").commit();
        }
        if (key.equals("de.garverex.map.module.selected.modules") && pref.contains("de.garverex.map.module.selectedmodules")) {
            Set<String> selectedModuleStrings = pref.getStringSet("de.garverex.map.module.selectedmodules", new HashSet(0));
            List selectedModules = new ArrayList(selectedModuleStrings.size());
            Iterator iterator = selectedModuleStrings.iterator();
            while (iterator.hasNext()) {
                String element = (String) iterator.next();
                String[] splitted = element.split("_");
                if (splitted != null && splitted.length > 1) {
                    Integer moduleKey = Integer.parseInt(splitted[0]);
                    Module module = new Module(new HashMap());
                    module.setExtraAttribute("mod_key", moduleKey);
                    module.setExtraAttribute("mod_name", splitted[1]);
                    module.setExtraAttribute("mod_link_mod_admin_name", splitted[1]);
                    if (splitted.length > 2) {
                        module.setExtraAttribute("mod_onlyonline", splitted[2].equals("1"));
                    }
                    if (splitted.length > 3) {
                        module.setFullImport(splitted[3].equals("1"));
                    }
                    selectedModules.add(module);
                }
            }
            saveModules(pref, "de.garverex.map.module.selected.modules", selectedModules);
            pref.edit().remove("de.garverex.map.module.selectedmodules").commit();
        }
    }

    public static void saveLastImported(SharedPreferences pref, List<Module> importedModules) {
        saveModules(pref, "de.garverex.map.module.lastimported.modules", importedModules);
    }

    /**
     * Keeps earlier selections unless they are imported offline modules missing from selectedNow,
     * then appends new ones without duplicates.
     */
    public static void mergeSelected(SharedPreferences pref, List<Module> selectedNow) {
        List<Module> selected = loadModules(pref, "de.garverex.map.module.selected.modules");
        List<Module> merged = new ArrayList();
        List<Module> importedModules = getImportedModules(pref);
        for (Module m1 : selected) {
            boolean remove = false;
            for (Module m2 : importedModules) {
                if (m2.equals(m1)) {
                    // an imported offline module stays selected only if it is in selectedNow
                    remove = !m2.isOnlyOnline() && !selectedNow.contains(m1);
                    break;
                }
            }
            if (!remove) {
                merged.add(m1);
            }
        }
        for (Module m1 : selectedNow) {
            if (!merged.contains(m1)) {
                merged.add(m1);
            }
        }
        saveModules(pref, "de.garverex.map.module.selected.modules", merged);
    }

    public static void saveSelectedModules(SharedPreferences pref, List<Module> selectedModules) {
        saveModules(pref, "de.garverex.map.module.selected.modules", selectedModules);
    }

    /**
     * A HashSet is written, so order is lost and equal marshalled strings collapse into one entry.
     */
    public static void saveModules(SharedPreferences pref, String key, List<Module> modules) {
        Set<String> moduleStrings = new HashSet(modules.size());
        Iterator iterator = modules.iterator();
        while (iterator.hasNext()) {
            Module module = (Module) iterator.next();
            moduleStrings.add(Module.marshal(module));
        }
        SharedPreferences.Editor edit = pref.edit();
        edit.putStringSet(key, moduleStrings);
        edit.commit();
    }

    private static void markSelected(List<Integer> selectedKeys, Module module) {
        if (selectedKeys.contains(module.getKey())) {
            module.setSelected(true);
        }
    }

    public static void addImportedModule(Context context, Module importedModule, boolean fullImport) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        List<Module> modules = loadModules(pref, "de.garverex.map.module.imported.modules");
        importedModule.setFullImport(fullImport);
        // Replaces an existing entry so the updated fullImport flag is what gets stored.
        if (modules.contains(importedModule)) {
            modules.remove(importedModule);
        }
        modules.add(importedModule);
        saveModules(pref, "de.garverex.map.module.imported.modules", modules);
    }

    public static boolean canEditModule(Context context, ProgressDialog progressDialog, int stamm, String modulKey) {
        return canEditModuleWithDialog(context, progressDialog, stamm, modulKey, true);
    }

    /**
     * Returns true only if the server lists modulKey as writable; every failure dismisses the
     * progress dialog and posts any message to the main thread.
     */
    public static boolean canEditModuleWithDialog(Context context, ProgressDialog progressDialog, int stamm, String modulKey, boolean showDialogs) {
        BaseMapFinder mapFinder = new BaseMapFinder();
        Handler handler = new Handler(Looper.getMainLooper());
        SessionClient connection = null;
        try {
            connection = ConnectionManager.getInstance().getOrLogin(context, stamm);
        } catch (Exception e) {
            Logger.log("no connection on loading modules");
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (showDialogs) {
                handler.post(() -> {
                    showModuleInfoError(context, e);
                });
            }
            return false;
        }
        // Finds modules of type 1 only; a read-only match is logged and the search goes on.
        Iterator iterator = mapFinder.findModules(connection, new Integer[]{1}).iterator();
        // The outer loop runs at most once; it ends in a return.
        while (true) {
            while (iterator.hasNext()) {
                Module module = (Module) iterator.next();
                Integer moduleKey = module.getKey();
                if (moduleKey != null && modulKey.equals(moduleKey.toString())) {
                    if (!module.isReadonly()) {
                        return true;
                    }
                    Logger.log("read permission only");
                }
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (showDialogs) {
                handler.post(() -> {
                    showMessageDialog(context);
                });
            }
            return false;
        }
    }

    public static int compareNames(String s1, String s2) {
        return Collator.getInstance().compare(s1, s2);
    }

    private static boolean containsModule(List<Module> modules, Module m) {
        Iterator iterator = modules.iterator();

        Module listModule;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            listModule = (Module) iterator.next();
        } while (!listModule.equals(m));

        return true;
    }

    public static void removeImportedModule(SharedPreferences pref, Module module) {
        List<Module> modules = loadModules(pref, "de.garverex.map.module.imported.modules");
        modules.remove(module);
        saveModules(pref, "de.garverex.map.module.imported.modules", modules);
    }

    private static String getFilesPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    private static File fileInDataDir(Context context, String path) {
        String filesDir = getFilesPath(context);
        return new File(filesDir + File.separator + path);
    }

    /**
     * Returns "--" when the module directory is missing, "-" when it holds no matching files, and
     * otherwise the dates joined by ", ".
     */
    public static String getModuleDownloadDates(Context context, Integer moduleId) {
        File moduleDir = getModuleDir(context, moduleId);
        if (moduleDir.isDirectory()) {
            File[] filesOfModule = moduleDir.listFiles();
            StringBuilder datesText = new StringBuilder();
            if (filesOfModule != null && filesOfModule.length > 0) {
                DateFormat formatter = DateFormat.getDateInstance();
                File[] files = filesOfModule;
                int count = filesOfModule.length;

                for (int index = 0; index < count; ++index) {
                    File moduleFile = files[index];
                    String fileName = moduleFile.getName();
                    if (isModuleFile(fileName, moduleId)) {
                        long modified = moduleFile.lastModified();
                        String date = formatter.format(new Date(modified));
                        // Tests whether text has been added yet; any formatted date is at least
                        // three characters.
                        if (datesText.length() < 3) {
                            datesText.append(date);
                        } else {
                            datesText.append(", ");
                            datesText.append(date);
                        }
                    }
                }
            }
            if (datesText.length() == 0) {
                datesText.append("-");
            }
            return datesText.toString();
        } else {
            return "--";
        }
    }

    public static List<Integer> getImportedKeys(SharedPreferences pref) {
        return loadKeys(pref, "de.garverex.map.module.imported.modules");
    }

    public static List<Module> getImportedModules(SharedPreferences pref) {
        return loadModules(pref, "de.garverex.map.module.imported.modules");
    }

    public static List<Integer> getLastImportedKeys(SharedPreferences pref) {
        return loadKeys(pref, "de.garverex.map.module.lastimported.modules");
    }

    public static File getDataDirFile(Context context) {
        return fileInDataDir(context, ZERO_KEY_TEXT);
    }

    public static File getModuleDir(Context context, Integer moduleId) {
        return fileInDataDir(context, moduleId.toString());
    }

    public static File getFilesDir(Context context) {
        return context.getFilesDir();
    }

    private static String getImportStatus(Context context, Module module, List<Module> importedModules) {
        Integer moduleInDBKey = module.getKey();
        Iterator iterator = importedModules.iterator();

        Module m;
        do {
            if (!iterator.hasNext()) {
                return "";
            }

            m = (Module) iterator.next();
        } while (!m.getKey().equals(moduleInDBKey));

        return m.isFullImport() ? context.getString(StringResources.FULL_IMPORT_TEXT) : context.getString(StringResources.PARTIAL_IMPORT_TEXT);
    }

    /**
     * Skips blank entries and any entry that fails to unmarshal, then sorts by name so the result
     * order is stable.
     */
    private static List<Module> loadModules(SharedPreferences pref, String key) {
        migrateLegacyPrefs(pref, key);
        Set<String> moduleStrings = pref.getStringSet(key, new HashSet(0));
        List<String> tmpModules = new ArrayList(moduleStrings);
        List<Module> modules = new ArrayList(tmpModules.size());
        Iterator iterator = tmpModules.iterator();

        while (iterator.hasNext()) {
            String moduleString = (String) iterator.next();

            try {
                if (StringUtils.isNotBlank(moduleString)) {
                    Module module = Module.unmarshal(moduleString);
                    modules.add(module);
                }
            } catch (Exception e) {
                Logger.log("key of saved module " + moduleString + " is not a number (pref key " + key + ")");
            }
        }

        Collections.sort(modules, new ModuleComparator(false));
        return modules;
    }

    public static List<Integer> getSelectedKeys(SharedPreferences pref) {
        return loadKeys(pref, "de.garverex.map.module.selected.modules");
    }

    /**
     * Gives distinct keys in the name order from loadModules.
     */
    private static List<Integer> loadKeys(SharedPreferences pref, String key) {
        List<Module> modules = loadModules(pref, key);
        List<Integer> selectedKeys = new ArrayList(modules.size());
        Iterator iterator = modules.iterator();

        while (iterator.hasNext()) {
            Module module = (Module) iterator.next();
            if (!selectedKeys.contains(module.getKey())) {
                selectedKeys.add(module.getKey());
            }
        }

        return selectedKeys;
    }

    /**
     * Keeps only modules whose stored availability text contains "online"; this assumes
     * availability is never null.
     */
    public static List<Integer> getOnlineSelectedKeys(SharedPreferences pref) {
        List<Module> modules = loadModules(pref, "de.garverex.map.module.selected.modules");
        List<Integer> selectedKeys = new ArrayList(modules.size());
        Iterator iterator = modules.iterator();

        while (true) {
            Module module;
            do {
                if (!iterator.hasNext()) {
                    return selectedKeys;
                }

                module = (Module) iterator.next();
            } while (!module.getAvailability().contains("online"));

            if (!selectedKeys.contains(module.getKey())) {
                selectedKeys.add(module.getKey());
            }
        }
    }

    /**
     * Modules with the given key are kept only when offline; a module both online and offline gets
     * onlineOnlyText. Other keys pass through unchanged.
     */
    public static List<Module> filterSelectedModules(SharedPreferences pref, int key, String onlineOnlyText) {
        List<Module> cacheModules = new ArrayList();
        Set<String> moduleStrings = pref.getStringSet("de.garverex.map.module.selected.modules", new HashSet(0));
        Iterator iterator = moduleStrings.iterator();

        while (iterator.hasNext()) {
            String moduleString = (String) iterator.next();
            if (StringUtils.isNotBlank(moduleString)) {
                Module module = Module.unmarshal(moduleString);
                // Compares an unboxed Integer with int, so a null key would throw here.
                if (module.getKey() == key) {
                    if (module.getAvailability().contains("online") && module.getAvailability().contains("offline")) {
                        module.setAvailability(onlineOnlyText);
                        cacheModules.add(module);
                    } else if (module.getAvailability().contains("offline")) {
                        cacheModules.add(module);
                    }
                } else {
                    cacheModules.add(module);
                }
            }
        }

        return cacheModules;
    }

    public static boolean hasSelectedModules(SharedPreferences pref) {
        List<Integer> keys = getSelectedKeys(pref);
        return keys != null && keys.size() > 0;
    }

    /**
     * Checks the legacy key too, so data that has not been migrated still counts.
     */
    public static boolean hasImportedModules(SharedPreferences pref) {
        if (hasLegacyImported(pref)) {
            return true;
        }
        Set<String> importedModuleStrings = pref.getStringSet("de.garverex.map.module.imported.modules", (Set) null);
        return importedModuleStrings != null && importedModuleStrings.size() > 0;
    }

    private static boolean hasLegacyImported(SharedPreferences pref) {
        Set<String> legacyModuleStrings = pref.getStringSet("de.garverex.map.module.importedmodules", (Set) null);
        return legacyModuleStrings != null && legacyModuleStrings.size() > 0;
    }

    private static boolean containsModuleInList(Module module, List<Module> modules) {
        Iterator iterator = modules.iterator();

        Module m;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            m = (Module) iterator.next();
        } while (!m.equals(module));

        return true;
    }

    /**
     * Online-first ordering applies only when asked; ties and the default case fall back to
     * collation order of permission names.
     */
    private static class ModuleComparator implements Comparator<Module> {
        private final boolean onlineFirst;

        public ModuleComparator(boolean onlineFirst) {
            this.onlineFirst = onlineFirst;
        }

        @Override
        public int compare(Module module1, Module module2) {
            if (this.onlineFirst) {
                if (module1.isOnlyOnline()) {
                    if (!module2.isOnlyOnline()) {
                        return 1;
                    }
                } else if (module2.isOnlyOnline()) {
                    return -1;
                }
            }
            return compareNames(module1.getPermissionName(), module2.getPermissionName());
        }
    }
}
