/*
 * Answers questions about a task model's layer tree (loaded from a serialized file, walked as
 * categories holding layerables) and keeps per-session visibility choices. Loading reads the
 * serialized task, regenerates it from the source file when the stream is unreadable, and always
 * runs initTask on success so parent and back references are set before any lookup. Most public
 * lookups fetch a task from ModelLoader's cache by key and flatten its category tree with
 * collectLayerables. Sublayer and view-category visibility maps live in the session's
 * AttributeRegistry. They are mirrored to default SharedPreferences as "key?=1"/"key?=0" strings
 * and reloaded from there only while the session map is empty.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.basemap.BaseMapFinder;
import app.cache.ModulePrefs;
import app.feature2.FeatureRequest;
import logging.Logger;
import app.net.status.SessionClient;
import de.garverex.android.map.R;

import de.garverex.riwajump.model.FeaturestoreMetadataModel;
import de.garverex.riwajump.model.TaskModel;
import de.garverex.riwajump.model.layerable.AbstractLayerableModel;
import de.garverex.riwajump.model.layerable.CategoryModel;
import de.garverex.riwajump.model.layerable.ViewCategory;
import de.garverex.riwajump.model.layerable.WMSLayerModel;
import de.garverex.riwajump.model.search.RootSearchModel;
import de.garverex.riwajump.model.search.SearchCollectionModel;
import de.garverex.riwajump.model.search.SearchModel;
import de.garverex.riwajump.model.style.SimpleStyleCollectionModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.locationtech.jts.geom.Envelope;

/**
 * Provides access to layerables, categories and metadata for a TaskModel.
 *
 */
public class TaskModelHelper {

    /**
     * Type codes stored in slot 2 of the arrays from getScaleRange and buildScaleRanges: plain
     * layers get TYPE_DEFAULT and WMSLayerModel instances get TYPE_WMS.
     */
    public static final Long TYPE_DEFAULT = 1L;
    public static final Long TYPE_WMS = 2L;
    /**
     * Set by buildScaleRanges only, once a view holds both plain and WMS layers.
     */
    public static final Long TYPE_MIXED = 3L; // a combination of TYPE_WMS and TYPE_DEFAULT
    public static int defaultSrid = -1;

    /**
     * Visible only if every check passes: the layer's own flag, a non-null category, visible
     * ancestors as judged by isCategoryVisible, its view category's layer flag, and a style
     * collection for this scale. A layer with no category is logged and treated as hidden rather
     * than throwing.
     */
    public static boolean isVisibleAtScale(AbstractLayerableModel layerable, double scale) {
        if (!layerable.isVisible())
            return false;

        CategoryModel categoryModel = layerable.getCategory();

        if (categoryModel == null) {
            Logger.error("Should never reach here - invalid model. Layerkey: " + layerable.getKey());
            return false;
        }

        if (!isCategoryVisible(categoryModel))
            return false;

        if (!layerable.getViewCategory().isLayersVisible())
            return false;

        if (layerable.getStyleCollectionByScale(scale) == null)
            return false;

        return true;
    }

    /**
     * The root category and its direct children skip the flag check, so a top-level category's own
     * visible flag is never read. For root > A > B > C, a layer in C needs C and B visible, and
     * the recursion stops at A.
     */
    private static boolean isCategoryVisible(CategoryModel categoryModel) {
        if (categoryModel.getParentCategory() == null || categoryModel.getParentCategory().getParentCategory() == null)
            return true; // the root category and top-level categories count as visible
        if (!categoryModel.isVisible())
            return false;
        return isCategoryVisible(categoryModel.getParentCategory());
    }

    /**
     * Only an INITIAL_VIEW envelope on the cached task's blackboard can make this true. A null
     * envelope or a missing property gives false. The envelope must lie fully inside that view.
     */
    public static boolean isInInitialView(Envelope envelope, String unitName) {
        if (envelope == null)
            return false;

        TaskModel task = ModelLoader.getCachedTask(unitName);

        Envelope initialView = (Envelope) task.getBlackboard().getProperties().get("INITIAL_VIEW");
        if (initialView == null)
            return false;

        return initialView.contains(envelope);
    }

    /**
     * Adds "prefix_" unless the key already starts with it, so repeated merges do not stack
     * prefixes. With prefix "12", "roads" becomes "12_roads" and "12_roads" stays unchanged.
     */
    private static String prefixKey(String key, String prefix) {
        String prefixString = prefix + "_";
        if (!key.startsWith(prefixString))
            return prefixString + key;
        return key;
    }

    /**
     * Moves the source root's layerables and subcategories under the destination root,
     * re-parenting each one, so the source tree loses its content objects. When layerPrefix is
     * non-null, every layer key in the moved subtrees is prefixed, for example 12 gives
     * "12_roads". Search layer references are then prefixed the same way, so the prefixed keys
     * stay consistent.
     */
    public static void mergeTasks(TaskModel destTask, TaskModel srcTask, Integer layerPrefix) {
        // merge categories
        CategoryModel destRootcat = destTask.getLayerManager().getRootcat();
        CategoryModel srcRootcat = srcTask.getLayerManager().getRootcat();

        // Prefixing happens after adding, on the same object, so the destination sees the new key.
        for (AbstractLayerableModel layerModel : srcRootcat.getLayerables()) {
            layerModel.setCategory(destRootcat);
            destRootcat.addLayerable(layerModel);
            prefixLayerKey(layerModel, layerPrefix);
        }

        // prefixCategoryKeys recurses, so layers at any depth below a moved subcategory are
        // renamed.
        for (CategoryModel categoryModel : srcRootcat.getSubcategories()) {
            categoryModel.setParentCategory(destRootcat);
            destRootcat.addSubcategory(categoryModel);
            prefixCategoryKeys(categoryModel, layerPrefix);
        }

        // merge searches
        SearchCollectionModel destModel = getLocalSearches(destTask);
        SearchCollectionModel srcModel = getLocalSearches(srcTask);

        // The destination adopts the source collection when it has none, otherwise it appends.
        // Either way, the loop below rewrites the same RootSearchModel objects the destination now
        // references.
        if (srcModel != null) {
            if (destModel == null) {
                destTask.getBlackboard().put("LOCAL_SEARCHES", srcModel);
            } else {
                destModel.addSearches(srcModel);
            }

            for (SearchModel searchModel : srcModel) {
                if (layerPrefix == null)
                    continue;
                if (searchModel instanceof RootSearchModel) {
                    RootSearchModel rsm = (RootSearchModel) searchModel;
                    List<String> searchLayers = rsm.getLayers();
                    // Only non-empty layer lists are replaced, with a new list of prefixed keys in
                    // the same order.
                    if (searchLayers != null && searchLayers.size() > 0) {
                        List<String> prefixedSearchLayers = new ArrayList<>(searchLayers.size());
                        for (String search : searchLayers)
                            prefixedSearchLayers.add(prefixKey(search, layerPrefix.toString()));
                        rsm.setLayers(prefixedSearchLayers);
                    }
                }
            }
        }
        // Runs last, after all moved objects hang under the destination root.
        destRootcat.setLayerManager(destTask.getLayerManager());
    }

    /**
     * Resolves the base map from internal files or the data directory. An external folder with a
     * client may download it through BaseMapFinder when the local load fails. Any failure in that
     * download path is swallowed, so the only outcome on failure is the localized exception thrown
     * below.
     */
    private static TaskModel loadBasemap(Context context, boolean useInternal, SessionClient client) throws Exception {
        File rootFolder;
        if (useInternal)
            rootFolder = ModulePrefs.getFilesDir(context);
        else
            rootFolder = ModulePrefs.getDataDirFile(context);

        TaskModel taskModel = loadTask(context, rootFolder, "basemap.jmp");
        if (taskModel == null) {
            try {
                if (!useInternal && client != null) {
                    BaseMapFinder bmFinder = new BaseMapFinder();
                    // A non-null result from findBaseMap is taken as a sign that the file now
                    // exists in rootFolder before deserializing.
                    if (null != bmFinder.findBaseMap(client, rootFolder))
                        taskModel = new ModelLoader().deserializeTask(context, rootFolder, "basemap.jmp", false);
                }

            } catch (Exception e) {
            }
        }
        if (taskModel == null) {
            String errorMessage = context.getString(R.string.errorLoadBasemap);
            Logger.error(errorMessage);
            throw new Exception(errorMessage);
        }
        return taskModel;
    }

    /**
     * Reads the file named by FileNames.toSerName from parentFolder with Java serialization.
     * try-with-resources closes both streams even when readObject or the cast throws.
     */
    private static TaskModel readSerializedTask(File parentFolder, String fileName) throws IOException, ClassNotFoundException {
        fileName = FileNames.toSerName(fileName);
        File modelFile = new File(parentFolder, fileName);

        try (FileInputStream fis = new FileInputStream(modelFile);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            return (TaskModel) ois.readObject();
        }
    }

    /**
     * Exceptions propagate from loadBasemap. A basemap whose CRS is not an integer also ends in an
     * exception here, while getSrid itself only returns null.
     */
    public static int getBasemapSrid(Context context, boolean isInternal, SessionClient client) throws Exception {
        TaskModel basemap = loadBasemap(context, isInternal, client);
        Integer srid = getSrid(basemap);
        if (srid == null) {
            throw new Exception("no valid srid");
        }

        return srid;
    }

    /**
     * Must run after deserialization and before lookups that navigate upward. The layer manager
     * gets its task, the whole tree is relinked from the root with a null parent, and the root
     * gets the layer manager.
     */
    public static void initTask(TaskModel task) {
        // set reference to TaskModel for root category
        task.getLayerManager().setTask(task);

        CategoryModel rootCategory = task.getLayerManager().getRootcat();
        relinkCategory(rootCategory, null);
        rootCategory.setLayerManager(task.getLayerManager());
    }

    /**
     * Regenerates the serialized file from the source file, then reads it again. Any failure is
     * logged and yields null, never an exception, so loadTask just returns null.
     */
    private static TaskModel retryDeserialize(Context context, File parentFolder, String fileName) {
        TaskModel task = null;

        try {
            serializeTask(context, parentFolder, fileName);
            task = readSerializedTask(parentFolder, fileName);

        } catch (Exception e1) {
            Logger.error("Failed to serialize and deserialize " + fileName + " on retry: " + e1.getMessage());
        }
        return task;
    }

    /*
     * Loads the task from its original file and writes it out again in serialized form.
     */
    public static void serializeTask(Context context, File parentFolder, String fileName) throws IOException {
        // Accepts either name form: "basemap.jmp.ser" becomes "basemap.jmp", so the source file is
        // always loaded.
        fileName = stripSerExtension(fileName);

        ModelLoader ml = new ModelLoader();
        TaskModel task = ml.loadTask(context, parentFolder, fileName);
        FileNames.saveModel(context, parentFolder, fileName, task);
    }

    /**
     * Matching is by view name, so all layers sharing a view change together. Both each layer's
     * own flag and its view category's flag are set.
     */
    private static void setViewLayersVisible(String id, List<AbstractLayerableModel> layerList, String viewName, boolean visible) {
        for (int i = 0; i < layerList.size(); i++) {
            AbstractLayerableModel layer = layerList.get(i);
            if (viewName.equals(layer.getViewCategory().getViewName())) {
                layer.setVisible(visible);
                layer.getViewCategory().setLayersVisible(visible);
            }
        }
    }

    /**
     * Updates the shared session map, which callers of getSublayerVisibility see at once. The
     * whole map is rewritten to preferences, not just the changed key. Returns the previous value
     * for the key, or null if it was unset.
     */
    public static Boolean saveSublayerVisible(Context context, String sessionKey, String key, boolean visible) {
        Boolean old = null;
        Map<String, Boolean> sublayerVisible = getSublayerVisibility(context, sessionKey);
        old = sublayerVisible.put(key, visible);

        Set<String> stringSet = new HashSet<>();
        for (Map.Entry<String, Boolean> entry : sublayerVisible.entrySet()) {
            String layerKey = entry.getKey();
            Boolean isVisible = entry.getValue();
            // Encodes one entry per string, for example "roads?=1". A set is used because
            // SharedPreferences stores string sets.
            stringSet.add(layerKey + "?=" + (isVisible ? "1" : "0"));
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putStringSet(context.getString(R.string.prefSublayerVisibility, sessionKey), stringSet);
        // apply() persists asynchronously. The in-memory map is already updated, so readers in
        // this session do not depend on the write.
        editor.apply();
        return old;
    }

    /**
     * Finds the first layer with exactly this key by linear search, then turns on every layer in
     * that layer's view, not only the matched one. An unknown key, or a task missing from the
     * cache (empty list), only logs a warning.
     */
    public static void makeLayerVisible(String layerKey, String unitName) {
        TaskModel task = ModelLoader.getCachedTask(unitName);
        List<AbstractLayerableModel> lstLayerables = getAllLayerables(task);

        AbstractLayerableModel layerable = null;
        for (int i = 0; i < lstLayerables.size(); i++) {
            layerable = lstLayerables.get(i);

            if (layerable.getKey().equals(layerKey))
                break;
            // Reset so that a full loop without a match leaves null instead of the last element.
            layerable = null;
        }
        if (layerable != null) {
            String viewName = layerable.getViewCategory().getViewName();
            setViewLayersVisible(null, lstLayerables, viewName, true);
        } else
            Logger.warn("could not found and set visible layer " + layerKey);
    }

    /**
     * A null layer or a null prefix leaves the key untouched.
     */
    private static void prefixLayerKey(AbstractLayerableModel layerable, Integer prefix) {
        if (layerable != null && prefix != null) {
            String currentKey = layerable.getKey();
            String prefixedKey = prefixKey(currentKey, prefix.toString());
            layerable.setKey(prefixedKey);
        }
    }

    private static void prefixCategoryKeys(CategoryModel categoryModel, Integer prefix) {
        if (categoryModel == null)
            return;

        for (AbstractLayerableModel layerable : categoryModel.getLayerables())
            prefixLayerKey(layerable, prefix);

        for (CategoryModel subcategory : categoryModel.getSubcategories())
            prefixCategoryKeys(subcategory, prefix);
    }

    /**
     * Depth-first pass that restores upward links. Each category gets its parent, each layer its
     * category, and each style collection its layer.
     */
    private static void relinkCategory(CategoryModel category, CategoryModel parent) {
        category.setParentCategory(parent);
        for (CategoryModel child : category.getSubcategories())
            relinkCategory(child, category);

        for (AbstractLayerableModel layerModel : category.getLayerables()) {
            layerModel.setCategory(category);

            List<SimpleStyleCollectionModel> lstStyleCollections = layerModel.getLstStyleCollections();

            for (SimpleStyleCollectionModel styleModel : lstStyleCollections) {
                styleModel.setLayerable(layerModel);
            }
        }
    }

    /**
     * Works like saveSublayerVisible on the view-category map and its own preference key, but
     * returns nothing.
     */
    public static void saveViewCategoryVisible(Context context, String sessionKey, String key, boolean visible) {
        Map<String, Boolean> viewVisibility = loadViewCategoryMap(context, sessionKey, 8);
        viewVisibility.put(key, visible);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        Set<String> stringSet = new HashSet<>();
        for (Map.Entry<String, Boolean> entry : viewVisibility.entrySet()) {
            String layerKey = entry.getKey();
            Boolean isVisible = entry.getValue();
            stringSet.add(layerKey + "?=" + (isVisible ? "1" : "0"));
        }
        editor.putStringSet(context.getString(R.string.prefViewCategoryVisibility, sessionKey), stringSet);
        editor.apply();
    }

    /**
     * Sets only the view category's flag. Unlike setViewLayersVisible, the layers' own visible
     * flags are left as they are. isVisibleAtScale requires both flags.
     */
    public static void setViewCategoryVisible(String taskKey, String viewName, boolean visible) {
        TaskModel task = ModelLoader.getCachedTask(taskKey);
        List<AbstractLayerableModel> accessorList = getAllLayerables(task);
        for (int i = 0; i < accessorList.size(); i++) {
            AbstractLayerableModel accessor = accessorList.get(i);
            ViewCategory viewCategory = accessor.getViewCategory();
            if (viewName.equals(viewCategory.getViewName())) {
                viewCategory.setLayersVisible(visible);
            }
        }
    }

    /**
     * Keys are view names, so layers sharing a view are folded into one range.
     */
    public static Map<String, Long[]> getViewScaleRanges(String taskKey) {
        TaskModel task = ModelLoader.getCachedTask(taskKey);
        List<AbstractLayerableModel> accessorList = getAllLayerables(task);
        return buildScaleRanges(accessorList, false);
    }

    /*
     * builds the scale range over all group layer styles.
     */
    public static Map<String, Long[]> buildScaleRanges(List<AbstractLayerableModel> layerList, boolean useViewKeyNotName) {
        Map<String, Long[]> scaleRangeMap = null;

        /*
         * With useViewKeyNotName the map key also contains the layer name and layer key.
         */
        if (useViewKeyNotName)
            scaleRangeMap = new HashMap<>(layerList.size());
        else
            scaleRangeMap = new HashMap<>();

        for (int i = 0; i < layerList.size(); i++) {
            AbstractLayerableModel layer = layerList.get(i);
            ViewCategory viewCategory = layer.getViewCategory();
            String viewName = viewCategory.getViewName();

            if (useViewKeyNotName)
                viewName = viewKey(layer, viewName);

            Long[] rangeArray = scaleRangeMap.get(viewName);
            boolean rangeIsNull = (rangeArray == null);

            if (rangeIsNull)
                rangeArray = new Long[3];

            Long[] minmax = getScaleRange(layer);
            Long typeKey = minmax[2];
            // The first layer's type is taken as is. A later layer of the other kind turns the
            // entry into TYPE_MIXED, which then stays.
            if (rangeArray[2] == null || rangeArray[2] == 0L) {
                rangeArray[2] = typeKey;
            } else if (
                    (TYPE_WMS.equals(typeKey) && rangeArray[2] == TYPE_DEFAULT) ||
                            (TYPE_DEFAULT.equals(typeKey) && rangeArray[2] == TYPE_WMS)) {
                rangeArray[2] = TYPE_MIXED;
            }

            Long min = minmax[0];
            Long max = minmax[1];

            if (min == null || max == null) {
                rangeArray[0] = null;
                rangeArray[1] = null;
                scaleRangeMap.put(viewName, rangeArray);
                continue;
            }

            Long currentMin = rangeArray[0];
            Long currentMax = rangeArray[1];

            // rangeIsNull distinguishes a fresh array from one whose min was cleared by a
            // range-less layer. Only a fresh array accepts a value into a null slot.
            if ((currentMin == null && rangeIsNull) || (currentMin != null && min.longValue() < currentMin.longValue()))
                rangeArray[0] = min;

            if ((currentMax == null && rangeIsNull) || (currentMax != null && max.longValue() > currentMax.longValue()))
                rangeArray[1] = max;

            scaleRangeMap.put(viewName, rangeArray);
        }

        return scaleRangeMap;
    }

    /**
     * Returns {min, max, type}. Min and max are null when scale-dependent rendering is off or the
     * layer has no style collections. Collections flagged isBolDefault are skipped, so a layer
     * with only default collections also yields nulls. Example: styles 100–5000 and 50–2000 give
     * {50, 5000, type}.
     */
    public static Long[] getScaleRange(AbstractLayerableModel layerModel) {
        Long[] minmax = new Long[3];
        Long typeKey = getTypeKey(layerModel);
        minmax[2] = typeKey;

        if (!layerModel.isScaleDependentRenderingEnabled()) {
            minmax[0] = null;
            minmax[1] = null;
            return minmax;
        }

        Long layerMinscale = null;
        Long layerMaxscale = null;

        List<SimpleStyleCollectionModel> styleCollectionList = layerModel.getLstStyleCollections();

        if (styleCollectionList == null || styleCollectionList.isEmpty()) {
            // dont adjust if there are no style definitions
            minmax[0] = null;
            minmax[1] = null;
            return minmax;
        }

        for (SimpleStyleCollectionModel styleCollection : styleCollectionList) {
            if (styleCollection.isBolDefault())
                continue;

            // Non-default collections must have non-null min and max scales, or unboxing throws.
            long styleMinscale = styleCollection.getMinScale().longValue();
            long styleMaxscale = styleCollection.getMaxScale().longValue();

            if (layerMinscale == null || styleMinscale < layerMinscale)
                layerMinscale = styleMinscale;

            if (layerMaxscale == null || styleMaxscale > layerMaxscale)
                layerMaxscale = styleMaxscale;
        }

        minmax[0] = layerMinscale;
        minmax[1] = layerMaxscale;
        return minmax;
    }

    /**
     * Pre-order collection: a category's own layerables come before those of its subcategories, in
     * list order.
     */
    private static void collectLayerables(List<AbstractLayerableModel> layers, CategoryModel categoryModel) {
        layers.addAll(categoryModel.getLayerables());

        for (CategoryModel c : categoryModel.getSubcategories())
            collectLayerables(layers, c);
    }

    /**
     * Builds "name@key@view", for example "Roads@12_roads@Streets".
     */
    public static String viewKey(AbstractLayerableModel layer, String viewName) {
        return layer.getName() + "@" + layer.getKey() + "@" + viewName;
    }

    /**
     * Splits the datastore name on underscores. "mod_struct_3" sets module "mod", structure
     * "struct" and sub-index "3". A name with more than three parts sets no sub-index. The name
     * must have at least two parts, or reading keys[1] throws.
     */
    public static FeatureRequest toFeatureQuery(FeaturestoreMetadataModel descriptor) {
        FeatureRequest query = new FeatureRequest();
        String accessorName = descriptor.getStrDatastoreName();
        String[] keys = accessorName.split("_");
        query.setModuleKey(keys[0]);
        query.setStructureKey(keys[1]);
        if (keys.length == 3)
            query.setSubIndex(keys[2]);

        query.setTypeName(descriptor.getStrDatatypeName());
        query.setAttributes(descriptor.getArrAttributes());
        query.setFilter(descriptor.getStrFilterText());

        return query;
    }

    /**
     * Returns null rather than throwing when every attempt fails. Stream-format and missing-class
     * errors trigger one regenerate-and-retry through retryDeserialize. Other errors, such as a
     * missing file, are only logged.
     */
    public static TaskModel loadTask(Context context, File parentFolder, String fileName) {
        TaskModel task = null;

        try {
            task = readSerializedTask(parentFolder, fileName);

        } catch (ObjectStreamException | ClassNotFoundException e) {
            Logger.debug("Retrying serialization and deserialization for " + fileName);
            // try again
            task = retryDeserialize(context, parentFolder, fileName);

        } catch (Exception e) {
            Logger.error("Could not deserialize " + fileName + ": " + e.getMessage());
        }

        // initTask runs only on a loaded task, whichever path produced it.
        if (task != null)
            initTask(task);

        return task;
    }

    public static Map<String, Boolean> getSublayerVisibility(Context context, String sessionKey) {
        return loadSublayerMap(context, sessionKey, 8);
    }

    /**
     * The map is stored per session in AttributeRegistry and returned by reference, so callers
     * share and mutate one instance. Preferences are read only while the map is empty, so deleting
     * every entry makes the next call reload the saved state.
     */
    public static Map<String, Boolean> loadSublayerMap(Context context, String sessionKey, int initialCapacity) {
        Map<String, Boolean> sublayerMap = (Map<String, Boolean>) AttributeRegistry.getOrCreate(sessionKey).getAttribute("de.garverex.board.sublvis");

        if (sublayerMap == null) {
            sublayerMap = new HashMap<>(initialCapacity);
            AttributeRegistry.getOrCreate(sessionKey).setAttribute("de.garverex.board.sublvis", sublayerMap);
        }

        if (sublayerMap.size() == 0) {
            // load from user cache
            Set<String> stringSet = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(context.getString(R.string.prefSublayerVisibility, sessionKey), null);
            if (stringSet != null && stringSet.size() > 0) {
                for (String viewVis : stringSet) {
                    // lastIndexOf splits at the final "?=", so keys that contain "?=" survive.
                    // Anything after the marker other than "1", such as "0", decodes as false.
                    sublayerMap.put(viewVis.substring(0, viewVis.lastIndexOf("?=")), viewVis.substring(viewVis.lastIndexOf("?=") + 2).equals("1"));
                }
            }
        }
        return sublayerMap;
    }

    public static Map<String, Boolean> getViewCategoryVisibility(Context context, String sessionKey) {
        return loadViewCategoryMap(context, sessionKey, 8);
    }

    /**
     * Same caching and reload rules as loadSublayerMap, but with a separate registry attribute and
     * preference key.
     */
    public static Map<String, Boolean> loadViewCategoryMap(Context context, String sessionKey, int initialCapacity) {
        Map<String, Boolean> viewVisibility = (Map<String, Boolean>) AttributeRegistry.getOrCreate(sessionKey).getAttribute("de.garverex.board.viewcats");

        if (viewVisibility == null) {
            viewVisibility = new HashMap<>(initialCapacity);
            AttributeRegistry.getOrCreate(sessionKey).setAttribute("de.garverex.board.viewcats", viewVisibility);
        }

        if (viewVisibility.size() == 0) {
            Set<String> stringSet = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(context.getString(R.string.prefViewCategoryVisibility, sessionKey), null);
            if (stringSet != null && stringSet.size() > 0) {
                for (String viewVis : stringSet) {
                    viewVisibility.put(viewVis.substring(0, viewVis.lastIndexOf("?=")), viewVis.substring(viewVis.lastIndexOf("?=") + 2).equals("1"));
                }
            }
        }

        return viewVisibility;
    }

    private static String stripSerExtension(String fileName) {
        if (fileName.endsWith(".ser"))
            return fileName.substring(0, fileName.length() - 4);
        return fileName;
    }

    /**
     * Reads the numeric task prefix added by mergeTasks: "12_roads" gives 12. Keys without an
     * underscore, or with a non-numeric first part such as "x_roads", throw
     * IllegalArgumentException.
     */
    public static int getLayerIdFromKey(AbstractLayerableModel layer) {
        String key = layer.getKey();
        String[] split = key.split("_");

        String idString = null;
        if (split.length > 1)
            idString = split[0]; // we have a task prefix

        try {
            if (idString != null) {
                int id = Integer.parseInt(idString);
                return id;
            }
        } catch (NumberFormatException nfe) {
            // handled by the exception below
        }

        throw new IllegalArgumentException("invalid layer key: " + key);
    }

    /**
     * A null task, for example one missing from the cache, gives an empty list instead of an
     * exception.
     */
    public static List<AbstractLayerableModel> getAllLayerables(TaskModel task) {
        List<AbstractLayerableModel> layers = new ArrayList<>();
        if (task != null) {
            collectLayerables(layers, task.getLayerManager().getRootcat());
        }
        return layers;
    }

    public static List<AbstractLayerableModel> getLayerablesOf(CategoryModel category) {
        List<AbstractLayerableModel> layers = new ArrayList<>();
        if (category != null)
            collectLayerables(layers, category);
        return layers;
    }

    /**
     * A single hit is returned as is. Several hits with the same name are combined into a new
     * CategoryModel that takes its name, description, layer manager, parent and visibility from
     * the first hit. It holds the layerables and subcategories of all hits. The new category is
     * not attached to the tree.
     */
    private static CategoryModel mergeCategories(ArrayList<CategoryModel> categories) {
        if (categories.isEmpty())
            return null;

        if (categories.size() > 1) {
            // merge multiple hits into one category
            CategoryModel newCategory = new CategoryModel();

            newCategory.setName(categories.get(0).getName());
            newCategory.setDescription(categories.get(0).getDescription());
            newCategory.setLayerManager(categories.get(0).getLayerManager());
            newCategory.setParentCategory(categories.get(0).getParentCategory());
            newCategory.setVisible(categories.get(0).isVisible());

            for (CategoryModel c : categories) {
                for (AbstractLayerableModel l : c.getLayerables())
                    newCategory.addLayerable(l);
                for (CategoryModel sub : c.getSubcategories())
                    newCategory.addSubcategory(sub);
            }

            return newCategory;
        } else {
            return categories.get(0);
        }
    }

    /**
     * Matches the start category itself, or else only its direct children, so deeper categories
     * are never found. No match returns null through mergeCategories.
     */
    private static CategoryModel findCategory(String category, CategoryModel searchInCategory) {
        ArrayList<CategoryModel> hits = new ArrayList<>();

        if (searchInCategory == null)
            return null;

        if (searchInCategory.getName().equals(category))
            return searchInCategory;

        for (CategoryModel sub : searchInCategory.getSubcategories()) {
            if (sub.getName().equals(category))
                hits.add(sub);
        }

        return mergeCategories(hits);
    }

    /**
     * The blackboard's CRS string must be a plain integer. A non-numeric or null value is logged
     * and gives null.
     */
    public static Integer getSrid(TaskModel task) {
        String key = task.getBlackboard().getString("CRS");

        Integer srid = null;
        try {
            srid = Integer.valueOf(key);
        } catch (Exception e) {
            Logger.error("CRS " + key + " is not a valid SRID");
            return null;
        }

        return srid;
    }

    public static SearchCollectionModel getLocalSearches(TaskModel task) {
        if (task == null) return null;
        return (SearchCollectionModel) task.getBlackboard().get("LOCAL_SEARCHES");
    }

    public static List<CategoryModel> getSubcategories(String key, String categoryName) {
        CategoryModel categoryModel = findCategoryInTask(key, categoryName);
        if (categoryModel != null)
            return categoryModel.getSubcategories();
        else
            return new ArrayList<>(0);
    }

    public static List<CategoryModel> getSubcategoriesIn(String taskKey, String categoryName, TaskModel task) {
        CategoryModel categoryModel = findCategoryIn(taskKey, categoryName, task);
        if (categoryModel != null)
            return categoryModel.getSubcategories();
        return new ArrayList<>(0);
    }

    public static List<AbstractLayerableModel> getLayerables(String taskKey, String categoryName) {
        CategoryModel cat = findCategoryInTask(taskKey, categoryName);
        if (cat != null)
            return cat.getLayerables();
        else
            return new ArrayList<>(0);
    }

    /**
     * Any layer that is not a WMSLayerModel counts as TYPE_DEFAULT.
     */
    private static Long getTypeKey(AbstractLayerableModel layerModel) {
        Long typeKey = TYPE_DEFAULT;

        if (layerModel instanceof WMSLayerModel)
            typeKey = TYPE_WMS;

        return typeKey;
    }

    public static String getUnitName(TaskModel taskModel) {
        String unitName = taskModel.getBlackboard().getString("UNIT");
        return unitName;
    }

    /**
     * Assumes the task is cached, because getUnitName dereferences it directly.
     */
    public static String getUnitNameForKey(String taskKey) {
        TaskModel basemap = ModelLoader.getCachedTask(taskKey);
        return getUnitName(basemap);
    }

    /*
     * Get a list of ViewCategories for the task.
     * WMS layers are only included if LayerSettings allows them for this key.
     * If _userVisible_ is set, each layer's visibility is set from its view category.
     */
    public static List<ViewCategory> getViewCategories(Context context, String key, boolean userVisible) {

        List<ViewCategory> viewCategories = new ArrayList<>();
        List<AbstractLayerableModel> layerables = getAllLayerables(ModelLoader.getCachedTask(key));
        for (int i = 0; i < layerables.size(); i++) {
            AbstractLayerableModel layerable = layerables.get(i);

            // Skipped WMS layers do not contribute a view category or have their visibility set.
            if (layerable instanceof WMSLayerModel && !LayerSettings.isWmsEnabled(context, key))
                continue;

            ViewCategory viewCategory = layerable.getViewCategory();
            if (!viewCategories.contains(viewCategory)) {
                viewCategories.add(viewCategory);
            }
            if (userVisible) {
                layerable.setVisible(viewCategory.isLayersVisible());
            }

        }
        return viewCategories;
    }

    private static CategoryModel findCategoryInTask(String key, String categoryName) {
        TaskModel task = ModelLoader.getCachedTask(key);
        return findCategoryIn(key, categoryName, task);
    }

    private static CategoryModel findCategoryIn(String key, String categoryName, TaskModel task) {
        if (task != null) {
            CategoryModel rootCategory = task.getLayerManager().getRootcat();
            return findCategory(categoryName, rootCategory);
        }
        return null;
    }

    /**
     * A missing task, a missing LOCAL_SEARCHES entry and an empty collection all count as empty.
     */
    public static boolean isSearchEmpty(TaskModel basemap) {
        if (basemap == null)
            return true;
        SearchCollectionModel localSearches = getLocalSearches(basemap);
        return localSearches == null || localSearches.isEmpty();
    }
}
