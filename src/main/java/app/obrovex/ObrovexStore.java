/*
 * Keeps notes with geometry in a local spatial database, together with photo rows linked to them
 * and colour and task-type lookup tables, and builds the server requests used to sync them. Every
 * table goes through one lazily created static FeatureProvider. Static caches hold the task-type
 * rows and the colour map; clearCaches resets both so the next lookup reloads them. Deletes remove
 * rows that were never synced and only flag synced rows (non-null _extid), and the note's audio
 * and photo files on disk are removed alongside. createSchema creates the tables that the other
 * methods read and write.
 */
package app.obrovex;

import android.content.Context;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;

import app.R;
import app.database.DatabaseAccess;
import app.feature.FeatureIterator;
import app.feature.FeatureSchema;
import app.feature2.ExchangeClient;
import app.feature2.FeatureProvider;
import app.feature2.FeatureRequest;
import app.layer.LayerException;
import app.net.status.SessionClient;
import app.spinner.ActiveFeatureLoader;
import app.spinner.SpinnerHelper;
import app.spinner.SpinnerItem;
import app.sql.SqlFilters;
import app.task2.CancelToken;
import app.ui2.UiHelper;
import app.util.ConnectionManager;
import app.util.ExchangePrefs;
import app.util.FileNames;
import app.util.ScaleUtil;
import app.util.TaskModelHelper;

import de.garverex.android.contentprovider.SpatialContentProvider;
import de.garverex.android.feature.Feature;
import de.garverex.mobile.mobile.lib.model.base.models.imp.Column;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.locationtech.jts.geom.Geometry;

import logging.Logger;

public class ObrovexStore extends DatabaseAccess {
    /**
     * Used by every FeatureProvider built here and as the key for the stored import time; its two
     * parts match the module and structure keys set on each FeatureRequest.
     */
    private static final String DATABASEKEY = "1174_1018";
    private static final String FARBETABELLE = "so_gn_farbe_tbd";
    private static final String AUFGABENARTTABELLE = "so_gn_aufgabenart_tbd";
    private static final String GEONOTIZTABELLE = "so_gn_geonotiz";
    private static final String FOTOTABELLE = "so_gn_foto";
    @Deprecated
    private static final String[] legacyObrovexColumns = {"date_created", "bezeichnung", "geom", "sprachdatei", "_extid", "_modified", "_deleted"};
    /**
     * Column lists differ by which optional columns are fetched; the _extid, _modified and
     * _deleted entries carry sync state and are absent from obrovexSyncColumns.
     */
    private static final String[] obrovexStatusColumns = {"date_created", "bezeichnung", "geom", "chk_erledigt", "datum_erledigt", "id_aufgabenart", "chk_freigegeben", "user_created", "sprachdatei", "_extid", "_modified", "_deleted"};
    /**
     * Chosen by getLatestObrovex when isArchiveEnabled is true; the status list without the audit
     * and archive columns is used otherwise.
     */
    private static final String[] obrovexArchiveColumns = {"date_created", "bezeichnung", "geom", "chk_erledigt", "datum_erledigt", "id_aufgabenart", "chk_freigegeben", "user_created", "date_modified", "user_modified", "chk_archiv", "sprachdatei", "_extid", "_modified", "_deleted"};
    /**
     * Used by getObrovexCursor when includeMetadata is true and by findObrovex when the archive
     * column has values; the basic list below lacks date_modified, user_modified and chk_archiv.
     */
    private static final String[] obrovexFullColumns = {"date_created", "bezeichnung", "geom", "beschreibung", "sprachdatei", "symfillcolor", "id_aufgabenart", "chk_freigegeben", "chk_erledigt", "datum_erledigt", "erledigt_durch", "fid_geonotiz_kopie", "user_created", "angelegt_von", "date_modified", "user_modified", "chk_archiv", "_modified", "_extid", "_deleted"};
    @Deprecated
    private static final String[] legacyObrovexMediaColumns = {"date_created", "bezeichnung", "geom", "beschreibung", "sprachdatei", "symfillcolor", "_modified", "_extid", "_deleted"};
    private static final String[] obrovexBasicColumns = {"date_created", "bezeichnung", "geom", "beschreibung", "sprachdatei", "symfillcolor", "id_aufgabenart", "chk_freigegeben", "chk_erledigt", "datum_erledigt", "erledigt_durch", "fid_geonotiz_kopie", "user_created", "angelegt_von", "_modified", "_extid", "_deleted"};
    /**
     * Sent as the attribute list in obrovexQuery, and its length sizes the Column array built by
     * obrovexColumns.
     */
    private static final String[] obrovexSyncColumns = {"date_created", "bezeichnung", "geom", "beschreibung", "sprachdatei", "id_aufgabenart", "chk_freigegeben", "chk_erledigt", "datum_erledigt", "erledigt_durch", "fid_geonotiz_kopie", "user_created", "angelegt_von", "date_modified", "user_modified", "chk_archiv"};
    private static final String[] fotoFilenameColumns = {"filename"};
    /**
     * Includes the sync state columns so groupFotosByObrovex callers can tell synced photos from
     * local ones.
     */
    private static final String[] fotoGroupColumns = {"fid_geonotiz", "filename", "_modified", "_extid", "_deleted"};
    /**
     * Sent as the attribute list in fotoQuery, and its length sizes fotoColumnsForSchema.
     */
    private static final String[] fotoColumns = {"fid_geonotiz", "filename"};
    /**
     * The static field shares its name with the instance method taskTypeColumns(); loadTaskTypes
     * and taskTypeQuery use this String array, and the sync path uses the Column array.
     */
    private static final String[] taskTypeColumns = {"value", "active", "id_farbe"};
    /**
     * Assigned only in database() and never reset here, so every caller shares the same instance.
     */
    private static FeatureProvider provider;
    /**
     * Null means not loaded yet; loadTaskTypes fills it once and hands out this same list.
     */
    private static List<Feature> taskTypeCache;
    /**
     * Maps a colour row id to its argb value; null means not loaded yet.
     */
    private static SparseIntArray colorCache;

    /**
     * Shows the insert-failed toast before creating the table, the same message createObrovexTable
     * and createSchema show.
     */
    private static void createFotoTable(Context context, FeatureProvider featureProvider) {
        UiHelper.toastResAsync(context, R.string.database_insert_failed);
        // filedate is part of the local schema and is set by insertFoto, but it is not among the
        // columns fetched from or sent to the server.
        FeatureSchema featureSchema = new FeatureSchema();
        featureSchema.setSchemaName(FOTOTABELLE);
        featureSchema.addAttribute("fid_geonotiz", Integer.class);
        featureSchema.addAttribute("filedate", Date.class);
        featureSchema.addAttribute("filename", String.class);
        featureProvider.createFeatureStore(context, featureSchema);
    }

    /**
     * Because loadTaskTypes returns the cached list itself, clearing it also empties any list a
     * caller still holds before the field is dropped.
     */
    public static void clearCaches (){
        if(taskTypeCache !=null){
            taskTypeCache.clear();
            taskTypeCache = null;
        }
        if (colorCache !=null){
            colorCache.clear();
            colorCache = null;
        }
    }

    /**
     * Falls back to the preference colour both for a null id and for an id absent from the map;
     * for example, with a map holding only id 3, id 7 gets the default.
     */
    private int getColorOrDefault(Context context, Integer colorId) {
        if (colorId == null) {
            return getDefaultColor(context);
        }
        // The database name only matters if this is the first colour load.
        return loadColorMap(context, "map.0").get(colorId, getDefaultColor(context));
    }

    /**
     * Resolves task type id to task-type row, then its id_farbe to a colour, and returns the
     * default colour at any step that finds nothing.
     */
    private int getColorForTaskType(Context context, Integer taskTypeId) {
        if (taskTypeId == null) {
            return getDefaultColor(context);
        }
        Feature findTaskType = findTaskType(context,taskTypeId);
        if (findTaskType != null) {
            // id_farbe must be an Integer or null; a null value goes to the default through
            // getColorOrDefault.
            return getColorOrDefault(context, (Integer) findTaskType.getAttribute("id_farbe"));
        }
        return getDefaultColor(context);
    }

    /**
     * Entry order must match obrovexSyncColumns index for index, since both describe the same 16
     * server columns.
     */
    private Column[] obrovexColumns() {
        // Sized from obrovexSyncColumns (16 entries), so indices 0 to 15 fill it exactly; a name
        // added to that list without an entry here leaves a null element.
        int length = obrovexSyncColumns.length;
        Column[] columnArr = new Column[length];
        columnArr[0] = new Column("date_created", Date.class);
        columnArr[1] = new Column("bezeichnung", String.class);
        columnArr[2] = new Column("geom", Geometry.class);
        columnArr[3] = new Column("beschreibung", String.class);
        columnArr[4] = new Column("sprachdatei", String.class);
        columnArr[5] = new Column("id_aufgabenart", Integer.class);
        columnArr[6] = new Column("chk_freigegeben", Byte.class);
        columnArr[7] = new Column("chk_erledigt", Byte.class);
        columnArr[8] = new Column("datum_erledigt", Date.class);
        columnArr[9] = new Column("erledigt_durch", String.class);
        columnArr[10] = new Column("fid_geonotiz_kopie", Integer.class);
        columnArr[11] = new Column("user_created", String.class);
        columnArr[12] = new Column("angelegt_von", String.class);
        columnArr[13] = new Column("date_modified", Date.class);
        columnArr[14] = new Column("user_modified", String.class);
        columnArr[15] = new Column("chk_archiv", Byte.class);
        return columnArr;
    }

    /**
     * The colour row id comes from the feature id, so argb is the only column stored.
     */
    private Column[] colorColumns() {
        return new Column[]{new Column("argb", Integer.class)};
    }

    private Column[] fotoColumnsForSchema() {
        int length = fotoColumns.length;
        Column[] columnArr = new Column[length];
        columnArr[0] = new Column("fid_geonotiz", Integer.class);
        columnArr[1] = new Column("filename", String.class);
        return columnArr;
    }

    private Column[] taskTypeColumns() {
        int length = taskTypeColumns.length;
        Column[] columnArr = new Column[length];
        columnArr[0] = new Column("value", String.class);
        columnArr[1] = new Column("active", Byte.class);
        columnArr[2] = new Column("id_farbe", Integer.class);
        return columnArr;
    }

    /**
     * Asks the server schema, not the local table, whether chk_archiv exists; a LayerException is
     * logged and reported as false, the same answer as a missing column.
     */
    public static boolean hasArchiveColumn(ExchangeClient exchangeClient) {
        FeatureRequest featureRequest = new FeatureRequest();
        featureRequest.setModuleKey("1174");
        featureRequest.setStructureKey("1018");
        featureRequest.setTypeName(GEONOTIZTABELLE);
        try {
            return exchangeClient.getFeatureType(exchangeClient.getSchema(), featureRequest).hasAttribute("chk_archiv");
        } catch (LayerException e) {
            Logger.error("obrovex data exchange: could not get feature schema from server! " + e.getLocalizedMessage());
            return false;
        }
    }

    // One shared provider is used regardless of the requested database name.
    private static FeatureProvider database(String databaseOrTrack) {
        // Built with false as the last flag, unlike the providers made with true in the import and
        // sync methods.
        if (provider == null) {
            provider = new FeatureProvider("map.0", DATABASEKEY, false);
        }
        return provider;
    }

    public void deleteAllFotos(Context context, String databaseOrTrack) {
        // The "all" filter removes every photo row; unlike clearTable, this does not check that
        // the table exists first.
        deleteFotosWhere("all", context, databaseOrTrack);
    }

    public void deleteAllGeonotes(Context context, String databaseOrTrack) {
        deleteGeonotesWhere("all", context, databaseOrTrack);
    }

    /**
     * Uses the file name stored in sprachdatei rather than buildAudioFileName; it does nothing for
     * a null feature or a blank name, and the delete result is ignored.
     */
    public static void deleteAudioFile(Context context, Feature feature) {
        if (feature != null) {
            String string = feature.getString("sprachdatei");
            if (ScaleUtil.isNotBlank(string)) {
                File podcastsDir = FileNames.getPodcastsDir(context, "geonotes");
                if (podcastsDir.exists()) {
                    new File(podcastsDir, string).delete();
                }
            }
        }
    }

    /**
     * Deletes from the pictures directory; it is used for photo files.
     * Returns false for a blank name, a missing directory or a failed delete.
     */
    public static boolean deletePhotoFileByName(Context context, String fileName) {
        if (ScaleUtil.isNotBlank(fileName)) {
            File picturesDir = FileNames.getPicturesDir(context, "geonotes");
            if (picturesDir != null) {
                return new File(picturesDir, fileName).delete();
            }
        }
        return false;
    }

    /**
     * Each delete result is ignored, so one failed file does not stop the rest.
     */
    private void deletePhotoFiles(Context context, List<String> fileNames) {
        if (fileNames != null && !fileNames.isEmpty()) {
            for (String fileName : fileNames) {
                deletePhotoFileByName(context, fileName);
            }
        }
    }

    /**
     * The tableExists guard makes clearing a table that was never created a no-op.
     */
    private void clearTable(Context context, String databaseOrTrack, String tableName) {
        FeatureProvider database = database(databaseOrTrack);
        if (database.tableExists(context, tableName)) {
            database.deleteFeatures(context, tableName, "all");
        }
    }

    private void deleteFotosWhere(String filter, Context context, String databaseOrTrack) {
        database(databaseOrTrack).deleteFeatures(context, FOTOTABELLE, filter);
    }

    /**
     * Returns true for a null feature, for a schema without user_created, and for a null or empty
     * value.
     */
    public static boolean hasNoCreator(Feature feature) {
        if (feature == null) {
            return true;
        }
        if (!feature.getFeatureType().hasAttribute("user_created")) {
            return true;
        }
        String string = feature.getString("user_created");
        return string == null || string.isEmpty();
    }

    /**
     * Exact, case-sensitive comparison with the user from ConnectionManager, so a note without a
     * creator is never owned.
     */
    public static boolean isOwnedByUser(Context context, Feature feature) {
        if (hasNoCreator(feature)) {
            return false;
        }
        return feature.getString("user_created").equals(ConnectionManager.getUser(context));
    }

    /**
     * Creates the obrovex and photo tables on first use, then the colour and task-type tables if
     * absent. The basemap SRID is looked up at most once and reused by both branches; srid stays
     * -1 when no table was created.
     */
    public static void createSchema(Context context, boolean isInternal, String databaseOrTrack, SessionClient sessionClient) throws Exception {
        FeatureProvider database = database(databaseOrTrack);
        boolean tableExists = database.tableExists(context, GEONOTIZTABELLE);
        int srid = -1;
        if (!tableExists) {
            int basemapSrid = TaskModelHelper.getBasemapSrid(context, isInternal, sessionClient);
            database.setSrid(basemapSrid);
            // Both tables are created only when the obrovex table is missing; a photo table is not
            // checked on its own.
            createFotoTable(context, database);
            createObrovexTable(context, isInternal, database);
            srid = basemapSrid;
        }
        // The colour and task-type tables are created together, but only the colour table is
        // checked.
        if (!database.tableExists(context, FARBETABELLE)) {
            UiHelper.toastResAsync(context, R.string.database_insert_failed);
            // srid is still -1 only when the first branch was skipped, for example when the
            // obrovex table exists but the colour table does not, so the SRID is fetched here
            // instead.
            if (srid < 0) {
                srid = TaskModelHelper.getBasemapSrid(context, isInternal, sessionClient);
                database.setSrid(srid);
            }
            FeatureSchema featureSchema = new FeatureSchema();
            featureSchema.setSchemaName(FARBETABELLE);
            featureSchema.addAttribute("argb", Integer.class);
            database.createFeatureStore(context, featureSchema);
            FeatureSchema featureSchema2 = new FeatureSchema();
            featureSchema2.setSchemaName(AUFGABENARTTABELLE);
            featureSchema2.addAttribute("value", String.class);
            featureSchema2.addAttribute("active", Byte.class);
            featureSchema2.addAttribute("id_farbe", Integer.class);
            database.createFeatureStore(context, featureSchema2);
        }
        // srid >= 0 means at least one table was just created.
        if (srid >= 0) {
            UiHelper.toastResAsync(context, R.string.database_exist);
        }
    }

    /**
     * Hard deletes with no sync flags, in the order photos, notes, task types, colours; the caches
     * are cleared last so the next lookups reload from the emptied tables.
     */
    public void deleteAllData(Context context) {
        if (database("map.0").tableExists(context, GEONOTIZTABELLE)) {
            deleteAllFotos(context, "map.0");
            deleteAllGeonotes(context, "map.0");
            clearTaskTypes(context, "map.0");
            clearColors(context, "map.0");
            clearCaches();
        }
    }
    /**
     * Removes all rows, then every file in the obrovex pictures and podcasts directories,
     * including files no row refers to.
     */
    public void cleanupStorage(Context context) {
        if (database("map.0").tableExists(context, GEONOTIZTABELLE)) {
            // deleteAllData repeats the table check, which still holds here.
            deleteAllData(context);
            File picturesDir = FileNames.getPicturesDir(context, "geonotes");
            if (picturesDir != null && picturesDir.exists()) {
                // listFiles returns null for a path that is not a directory or on an I/O error,
                // hence the null check.
                File[] listFiles = picturesDir.listFiles();
                if (listFiles != null) {
                    for (int i = 0; i < listFiles.length; i++) {
                        listFiles[i].delete();
                    }
                }
            }
            File podcastsDir = FileNames.getPodcastsDir(context, "geonotes");
            if (podcastsDir != null && podcastsDir.exists()) {
                File[] listFiles2 = podcastsDir.listFiles();
                if (listFiles2 != null) {
                    for (int i=0; i<listFiles2.length; i++) {
                        listFiles2[i].delete();
                    }
                }
            }
        }
    }

    private int getDefaultColor(Context context) {
        // The constant is returned when the preference has never been set.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("de.garverex.obrovex.symcolor", -65536);
    }

    /**
     * The first argument is the directory the file name is resolved against.
     */
    public static String getAudioPath(File file, Feature feature) {
        return new File(file, buildAudioFileName(feature)).getAbsolutePath();
    }

    // Notes not yet synced use their local id plus the "AtMobile" suffix.
    private static String buildAudioFileName(Feature feature) {
        // For example, local id "12" with no _extid gives
        // "so_gn_geonotiz-sprachdatei-12AtMobile.3gp", while _extid 345 gives
        // "so_gn_geonotiz-sprachdatei-345.3gp".
        String iD = feature.getID();
        String str = "AtMobile";
        // _extid must be an Integer or null for this cast.
        Integer num = (Integer) feature.getAttribute("_extid");
        if (num != null) {
            iD = num.toString();
            str = "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(GEONOTIZTABELLE);
        sb.append("-sprachdatei-");
        sb.append(iD);
        sb.append(str);
        sb.append(".3gp");
        return sb.toString();
    }

    public static List<Feature> loadTaskTypes(Context context) {
        // An empty table caches an empty list, which is not reloaded until clearCaches is called.
        if (taskTypeCache == null) {
            taskTypeCache = new ArrayList<>();
            FeatureIterator layer = database("map.0").queryFeaturesWithOptions(context, AUFGABENARTTABELLE, taskTypeColumns, null, null, null);
            while (layer.hasNext()) {
                taskTypeCache.add(layer.next());
            }
        }
        return taskTypeCache;
    }

    /**
     * The databaseOrTrack argument is used only on the first load; the cached map is returned for
     * any name afterwards. Keys are the row ids parsed as int.
     */
    public static SparseIntArray loadColorMap(Context context, String databaseOrTrack) {
        if (colorCache == null) {
            colorCache = new SparseIntArray(10);
            FeatureIterator queryFeaturesExtended = database(databaseOrTrack).queryFeaturesWithOptions(context, FARBETABELLE, new String[]{"argb"}, null, null, null);
            while (queryFeaturesExtended.hasNext()) {
                Feature next = queryFeaturesExtended.next();
                // Each row id must parse as an int and argb must be non-null, because the value is
                // unboxed into put.
                colorCache.put(Integer.parseInt(next.getID()), (Integer) next.getAttribute("argb"));
            }
        }
        return colorCache;
    }

    /**
     * Linear scan that compares string forms, so id 5 matches feature id "5" but not "05"; the
     * first match wins.
     */
    private Feature findTaskType(Context context, Integer taskTypeId) {
        Feature feature = null;
        if (taskTypeId == null) {
            return null;
        }
        for (Feature feature2 : loadTaskTypes(context)) {
            if (taskTypeId.toString().equals(feature2.getID())) {
                feature = feature2;
                return feature;
            }
        }
        return feature;
    }

    /**
     * Notes that were never synced can be edited by anyone; synced notes only by their creator.
     */
    public static boolean isEditable(Context context, Feature feature) {
        return isLocalOnly(feature) || isOwnedByUser(context, feature);
    }

    private void deleteFotosForObrovex(Context context, String databaseOrTrack, String obrovexId) {
        // Removes every photo row of the note regardless of sync state; used when the note row
        // itself is hard-deleted.
        database(databaseOrTrack).deleteFeatures(context, FOTOTABELLE, "fid_geonotiz = " + obrovexId);
    }

    private void deleteFotosOfObrovex(Context context, String databaseOrTrack, String obrovexId) {
        FeatureProvider database = database(databaseOrTrack);
        // Flags synced photos so the deletion can reach the server, then removes the photos that
        // exist only locally.
        database.markFeaturesDeleted(context, FOTOTABELLE, "fid_geonotiz = " + obrovexId + " and _extid is not null");
        database.deleteFeatures(context, FOTOTABELLE, "fid_geonotiz = " + obrovexId + " and _extid is null");
    }

    private static void createObrovexTable(Context context, boolean isInternal, FeatureProvider featureProvider) {
        UiHelper.toastResAsync(context, R.string.database_insert_failed);
        // The spatial content provider is switched off while the table is created and the cache
        // refreshed, then put back to its previous state.
        boolean x = SpatialContentProvider.isEnabled();
        SpatialContentProvider.setEnabled(false);
        FeatureSchema featureSchema = new FeatureSchema();
        featureSchema.setSchemaName(GEONOTIZTABELLE);
        featureSchema.addAttribute("bezeichnung", String.class);
        featureSchema.addAttribute("beschreibung", String.class);
        featureSchema.addAttribute("sprachdatei", String.class);
        featureSchema.addAttribute("geom", Geometry.class);
        featureSchema.addAttribute("symfillcolor", Integer.class);
        featureSchema.addAttribute("date_created", Date.class);
        featureSchema.addAttribute("user_created", String.class);
        featureSchema.addAttribute("angelegt_von", String.class);
        featureSchema.addAttribute("id_aufgabenart", Integer.class);
        featureSchema.addAttribute("chk_freigegeben", Byte.class);
        featureSchema.addAttribute("chk_erledigt", Byte.class);
        featureSchema.addAttribute("datum_erledigt", Date.class);
        featureSchema.addAttribute("erledigt_durch", String.class);
        featureSchema.addAttribute("fid_geonotiz_kopie", Integer.class);
        featureSchema.addAttribute("date_modified", Date.class);
        featureSchema.addAttribute("user_modified", String.class);
        featureSchema.addAttribute("chk_archiv", Byte.class);
        featureProvider.createFeatureStore(context, featureSchema);
        FeatureProvider.updateCache(context);
        SpatialContentProvider.setEnabled(x);
    }

    /**
     * A null _extid means the note has no server id.
     */
    public static boolean isLocalOnly(Feature feature) {
        return feature.getAttribute("_extid") == null;
    }

    private void deleteGeonotesWhere(String filter, Context context, String databaseOrTrack) {
        FeatureProvider database = database(databaseOrTrack);
        database.deleteFeatures(context, GEONOTIZTABELLE, filter);
    }

    public static String audioFileNameFor(String obrovexId) {
        // Matches buildAudioFileName only for a synced note, because the "AtMobile" suffix for
        // local notes is not added here.
        return "so_gn_geonotiz-sprachdatei-" + obrovexId + ".3gp";
    }

    /**
     * Recreates the obrovex table with the current basemap SRID, without touching the photo or
     * lookup tables.
     */
    public static void recreateObrovexTable(Context context, boolean isInternal, String databaseOrTrack, SessionClient sessionClient) throws Exception {
        FeatureProvider database = database(databaseOrTrack);
        // Only the obrovex table is recreated, after the provider SRID is set from the current
        // basemap.
        database.setSrid(TaskModelHelper.getBasemapSrid(context, isInternal, sessionClient));
        createObrovexTable(context, isInternal, database);
    }

    public boolean updateAudioFile(Context context, String track, Feature feature, String audioFileName) {
        // Writes only sprachdatei of the row whose id is parsed from the feature id, with the last
        // flag false, unlike the photo changes, which pass true.
        HashMap hashMap = new HashMap(1);
        hashMap.put("sprachdatei", audioFileName);
        return database(track).updateFeatureRow(context, GEONOTIZTABELLE, Integer.parseInt(feature.getID()), hashMap, false);
    }

    public boolean saveFeature(Context context, String track, Feature feature) {
        return database(track).updateFeature(context, feature);
    }

    public void deleteGeonotesByKeys(Map<String, String> externalIdsToDelete, Context context, String databaseOrTrack) {
        String where;
        
        if(externalIdsToDelete !=null && !externalIdsToDelete.isEmpty()){
            where = SqlFilters.buildInClause("_extid", externalIdsToDelete.keySet(), true);
            where = "_extid is not null and " + where;
        } else {
            where = "all";
        }
        deleteGeonotesWhere(where, context, databaseOrTrack);
    }

    public void deleteFotosByKeys(Map<String, String> externalIdsToBeDeleted, Context context, String databaseOrTrack) {
        String where;
        if(externalIdsToBeDeleted != null && !externalIdsToBeDeleted.isEmpty()){
            where =  SqlFilters.buildInClause("fid_geonotiz", externalIdsToBeDeleted.keySet(), true);
        } else {
            where = "all";
        }
        deleteFotosWhere(where, context, databaseOrTrack);
    }

    public void clearColors(Context context, String databaseOrTrack) {
        clearTable(context, databaseOrTrack, FARBETABELLE);
    }

    public void clearTaskTypes(Context context, String databaseOrTrack) {
        clearTable(context, databaseOrTrack, AUFGABENARTTABELLE);
    }



    public void deleteFotoByFilename(Context context, String databaseOrTrack, String filename) {
        database(databaseOrTrack).deleteFeatures(context, FOTOTABELLE, "filename = " + filenameLiteral(filename));
    }

    private static String filenameLiteral(String filename) {
        // sqlEscapeString quotes the value and doubles embedded quotes; String.valueOf turns a
        // null filename into the text "null".
        return DatabaseUtils.sqlEscapeString(String.valueOf(filename));
    }

    public List<SpinnerItem> getTaskTypeItems(Context context) {
        List<Feature> loadTaskTypes = loadTaskTypes(context);
        List<SpinnerItem> list = null;
        if (loadTaskTypes == null) {
            return null;
        }
        list = new ArrayList<>(loadTaskTypes.size());
        for (Feature feature : loadTaskTypes) {
            // The item id is parsed from the row id, the label comes from value, and the active
            // state from ActiveFeatureLoader.
            list.add(new SpinnerItem(Integer.valueOf(feature.getID()), feature.getString("value"), ActiveFeatureLoader.isActive(feature)));
        }
        // Sorted by label, so the order can differ from the table order.
        Collections.sort(list, SpinnerHelper.LABEL_COMPARATOR);
        return list;
    }

    /**
     * featureId is stored as the photo's filename; the empty update on the obrovex row passes
     * true, as do the other photo changes, to touch the parent note.
     */
    public boolean linkFotoFile(Context context, String track, String filename, String photoFileId, String featureId) {
        FeatureProvider database = database(track);
        HashMap hashMap = new HashMap(1);
        hashMap.put("filename", featureId);
        // The filename argument is parsed as the obrovex row id and photoFileId as the photo row
        // id; both must be numeric or parseInt throws.
        database.updateFeatureRow(context, GEONOTIZTABELLE, Integer.parseInt(filename), new HashMap(), true);
        return database.updateFeatureRow(context, FOTOTABELLE, Integer.parseInt(photoFileId), hashMap, false);
    }

    public long countUnsynced(Context context) {
        // Counts notes changed after their last sync or never synced: _extid 9 with _modified set
        // counts, _extid 9 with _modified null does not, and _extid null always counts.
        return countRows(context, database("map.0"), GEONOTIZTABELLE, "(_modified is not null and _extid is not null) or _extid is null");
    }

    /**
     * A null item gets the preference colour; otherwise the colour follows the item's task-type
     * id.
     */
    public int getColorForItem(Context context, SpinnerItem spinnerItem) {
        if (spinnerItem == null) {
            return getDefaultColor(context);
        }
        return getColorForTaskType(context, spinnerItem.getItemId());
    }

    public int getColorForFeature(Context context, Feature feature) {
        // The colour comes from the note's task type, not from its symfillcolor column.
        return getColorForTaskType(context, (Integer) feature.getAttribute("id_aufgabenart"));
    }

    public long countGeonotes(Context context) {
        // A null filter counts every row.
        return countRows(context, database("map.0"), GEONOTIZTABELLE, null);
    }

    /**
     * Returns the stored import time for this database key.
     */
    public long getLastImportTime(Context context) {
        return ExchangePrefs.getImportTime(context, "obrovex", DATABASEKEY);
    }

    public boolean hasTaskType(Feature feature) {
        // Needs both the schema attribute and a non-null value.
        return feature.getFeatureType().hasAttribute("id_aufgabenart") && feature.getAttribute("id_aufgabenart") != null;
    }

    /**
     * Returns true only if queryChangedOrNew yields at least one row; the iterator is closed in
     * finally even when hasNext throws.
     */
    public boolean hasGeonotes(Context context) {
        FeatureProvider database = database("map.0");
        if (database.tableExists(context, GEONOTIZTABELLE)) {
            FeatureIterator iter = database.queryChangedOrNew(context, GEONOTIZTABELLE, null);
            try {
                return iter.hasNext();
            } finally {
                iter.close();
            }
        }
        return false;
    }

    public boolean isDone(Feature feature) {
        // Checks only that the schema has chk_erledigt; isDoneValue reads the stored value.
        return feature.getFeatureType().hasAttribute("chk_erledigt");
    }

    public boolean isArchiveEnabled(Context context) {
        return database("map.0").tableHasColumnValues(context, GEONOTIZTABELLE, "chk_archiv");
    }

    public boolean hasAnyObrovex(Context context) {
        // Any row in the obrovex table counts.
        return countGeonotes(context) > 0;
    }

    public String insertObrovex(Context context, String track, Map<String, Object> attributes) {
        return database(track).insertRow(context, GEONOTIZTABELLE, attributes);
    }

    /**
     * Uses a fresh provider built with true for each call instead of the shared one, ignores
     * databaseOrTrack, and inserts transactionally, unlike the three sync methods below.
     */
    public List<String> importGeonotes(Context context, String databaseOrTrack, FeatureIterator featureIterator, CancelToken cancelToken, boolean collectIds) {
        FeatureProvider syncDatabase = new FeatureProvider("map.0", DATABASEKEY, true);
        return syncDatabase.insertFeatures(context, featureIterator, GEONOTIZTABELLE, obrovexColumns(), cancelToken, collectIds);
    }

    public void syncFotos(Context context, String privateDatabase, FeatureIterator featureIterator, CancelToken cancelToken) {
        // Non-transactional insert with the two photo columns; privateDatabase is not used.
        FeatureProvider syncDatabase = new FeatureProvider("map.0", DATABASEKEY, true);
        syncDatabase.insertFeaturesNonTransactional(context, featureIterator, FOTOTABELLE, fotoColumnsForSchema(), cancelToken);
    }

    public void syncColors(Context context, String privateDatabase, FeatureIterator featureIterator, CancelToken cancelToken) {
        FeatureProvider privateDatabase2 = new FeatureProvider("map.0", DATABASEKEY, true);
        privateDatabase2.insertFeaturesNonTransactional(context, featureIterator, FARBETABELLE, colorColumns(), cancelToken);
    }

    public void syncTaskTypes(Context context, String privateDatabase, FeatureIterator featureIterator, CancelToken cancelToken) {
        FeatureProvider privateDatabase2 = new FeatureProvider("map.0", DATABASEKEY, true);
        privateDatabase2.insertFeaturesNonTransactional(context, featureIterator, AUFGABENARTTABELLE, taskTypeColumns(), cancelToken);
    }

     /**
      * Any exception from reading or casting the value yields false; a Byte or Integer equal to 1
      * is true, and 2 or null is false.
      */
     public boolean isDoneValue(Feature feature) {
        Number number = null;
        try {
            number = (Number) feature.getAttribute("chk_erledigt");
        } catch (Exception e) {
        }
        if (number != null) {
            return number.intValue() == 1;
        }
        return false;
    }

    public void deleteObrovexFeature(Context context, String track, Feature feature) {
        // Equivalent to removeObrovex with keepMedia false and deleteFiles true.
        deleteObrovexWithMedia(context, track, feature, false);
    }

    public void deleteObrovexWithMedia(Context context, String track, Feature feature, boolean keepMedia) {
        // keepMedia true sends even a synced note down the hard-delete path, while deleteFiles
        // stays true.
        removeObrovex(context, track, feature, keepMedia, true);
    }

    public FeatureIterator getObrovexCursor(Context context, String track, boolean includeMetadata) {
        return database(track).queryFeaturesWithOptions(context, GEONOTIZTABELLE, includeMetadata ? obrovexFullColumns : obrovexBasicColumns, null, null, null);
    }

    public void removeObrovex(Context context, String track, Feature feature, boolean keepMedia, boolean deleteFiles) {
        if (feature != null) {
            FeatureProvider database = database(track);
            String iD = feature.getID();
            // The photo file names are read before any row changes, because the photo rows may be
            // gone afterwards.
            List<String> fotoFilesForObrovex = listFotoFilesForObrovex(context, track, iD);
            // Synced notes are only flagged as deleted so the deletion reaches the server.
            if (feature.getAttribute("_extid") != null && !keepMedia) {
                database.markFeatureDeleted(context, GEONOTIZTABELLE, Integer.parseInt(iD));
                deleteFotosOfObrovex(context, track, iD);
            } else {
                // Hard-deletes the note row and all its photo rows; for a synced note this runs
                // only when keepMedia is true.
                deleteObrovex(context, track, iD);
            }
            if (deleteFiles) {
                deleteAudioFile(context, feature);
                deletePhotoFiles(context, fotoFilesForObrovex);
            }
        }
    }

    private void deleteObrovex(Context context, String databaseOrTrack, String obrovexId) {
        FeatureProvider database = database(databaseOrTrack);
        // The note row is removed first, then its photos by fid_geonotiz.
        database.deleteFeatures(context, GEONOTIZTABELLE, "_id = " + obrovexId);
        deleteFotosForObrovex(context, databaseOrTrack, obrovexId);
    }

    /**
     * The filter string is passed through unchanged.
     */
    public FeatureRequest obrovexQuery(String filter) {
        FeatureRequest request = new FeatureRequest();
        request.setModuleKey("1174");
        request.setStructureKey("1018");
        request.setTypeName(GEONOTIZTABELLE);
        request.setAttributes(obrovexSyncColumns);
        request.setFilter(filter);
        return request;
    }

    public FeatureRequest fotoQuery(String filter) {
        FeatureRequest request = new FeatureRequest();
        request.setModuleKey("1174");
        request.setStructureKey("1018");
        request.setTypeName(FOTOTABELLE);
        request.setAttributes(fotoColumns);
        request.setFilter(filter);
        return request;
    }

    /**
     * No filter, so the whole colour table is requested.
     */
    public FeatureRequest colorQuery() {
        FeatureRequest request = new FeatureRequest();
        request.setModuleKey("1174");
        request.setStructureKey("1018");
        request.setTypeName(FARBETABELLE);
        request.setAttributes(new String[]{"argb"});
        return request;
    }

    public FeatureRequest taskTypeQuery() {
        FeatureRequest request = new FeatureRequest();
        request.setModuleKey("1174");
        request.setStructureKey("1018");
        request.setTypeName(AUFGABENARTTABELLE);
        request.setAttributes(taskTypeColumns);
        return request;
    }

    /**
     * Touches the parent note with an empty update flagged true before inserting the photo row;
     * the filename is set later by linkFotoFile. A non-numeric obrovexId throws.
     */
    public String insertFoto(Context context, String track, String obrovexId) {
        HashMap hashMap = new HashMap(3);
        hashMap.put("filedate", new Date());
        hashMap.put("fid_geonotiz", Integer.valueOf(obrovexId));

        FeatureProvider database = database(track);
        database.updateFeatureRow(context, GEONOTIZTABELLE, Integer.parseInt(obrovexId), new HashMap(),true);
        return database.insertRow(context, FOTOTABELLE, hashMap);
    }

    public boolean saveAudioFileAttribute(Context context, String databaseOrTrack, Feature feature) {
        ArrayList arrayList = new ArrayList(1);
        arrayList.add("sprachdatei");
        // Unlike updateAudioFile, this writes the sprachdatei value already held by the feature.
        return database(databaseOrTrack).updateFeatureAttributes(context, feature, arrayList);
    }

    public FeatureIterator getLatestObrovex(Context context, String privateDatabase) {
        FeatureProvider database = database(privateDatabase);
        // The archive check runs even when the table is missing, in which case null is returned.
        boolean isArchiveEnabled = isArchiveEnabled(context);
        if (database.tableExists(context, GEONOTIZTABELLE)) {
            // Newest notes first by date_created.
            return database.queryFeatures(context, GEONOTIZTABELLE, isArchiveEnabled ? obrovexArchiveColumns : obrovexStatusColumns, null, "date_created DESC");
        }
        return null;
    }

    public List<String> listFotoFilenames(Context context, String track) {
        ArrayList arrayList = new ArrayList();
        // Every photo row, with blank file names skipped.
        FeatureIterator layer = database(track).queryFeatures(context, FOTOTABELLE, new String[]{"filename"}, null, null);
        while (layer.hasNext()) {
            String string = layer.next().getString("filename");
            if (ScaleUtil.isNotBlank(string)) {
                arrayList.add(string);
            }
        }
        return arrayList;
    }

    public List<String> listAudioFiles(Context context, String track) {
        ArrayList arrayList = new ArrayList();
        // Every note row, with blank audio names skipped.
        FeatureIterator layer = database(track).queryFeatures(context, GEONOTIZTABELLE, new String[]{"sprachdatei"}, null, null);
        while (layer.hasNext()) {
            String string = layer.next().getString("sprachdatei");
            if (ScaleUtil.isNotBlank(string)) {
                arrayList.add(string);
            }
        }
        return arrayList;
    }

    public Feature findObrovex(Context context, String track, String obrovexId) {
        // A non-numeric obrovexId makes Integer.valueOf throw.
        return database(track).getFeatureById(context, GEONOTIZTABELLE, isArchiveEnabled(context) ? obrovexFullColumns : obrovexBasicColumns, Integer.valueOf(obrovexId));
    }

    public List<String> listFotoFilesForObrovex(Context context, String track, String obrovexId) {
        // A null id yields an empty list without a query.
        if (obrovexId == null) {
            return new ArrayList<>(0);
        }
        ArrayList arrayList = new ArrayList();
        FeatureProvider database = database(track);
        // Ordered by _id; blank names are kept here, unlike listFotoFilenames, and
        // deletePhotoFileByName skips them.
        FeatureIterator layer = database.queryFeatures(context, FOTOTABELLE, fotoFilenameColumns, "fid_geonotiz = " + obrovexId, "_id");
        while (layer.hasNext()) {
            arrayList.add(layer.next().getString("filename"));
        }
        return arrayList;
    }

    public Map<Integer, List<Feature>> groupFotosByObrovex(Context context, String track) {
        FeatureProvider database = database(track);
        HashMap hashMap = new HashMap();
        // Photos with a null fid_geonotiz are grouped under the null key, which HashMap allows;
        // within a group the order follows the iterator.
        FeatureIterator queryFeaturesExtended = database.queryFeaturesWithOptions(context, FOTOTABELLE, fotoGroupColumns, null, null, null);
        while (queryFeaturesExtended.hasNext()) {
            Feature next = queryFeaturesExtended.next();
            Integer num = (Integer) next.getAttribute("fid_geonotiz");
            List<Feature> list = (List<Feature>) hashMap.get(num);
            if (list == null) {
                list = new ArrayList();
                hashMap.put(num, list);
            }
            list.add(next);
        }
        return hashMap;
    }

    /**
     * Removes or flags the photo with the given filename, then touches the obrovex with id obrovexId.
     */
    public void replaceFoto(Context context, String databaseOrTrack, String obrovexId, String fileName) {
        FeatureProvider database = database(databaseOrTrack);
        // The same split as deleteFotosOfObrovex, by filename instead of note id: synced rows are
        // flagged and local rows removed, then the parent note is touched.
        database.markFeaturesDeleted(context, FOTOTABELLE, "filename = " + filenameLiteral(fileName) + " and _extid is not null");
        database.deleteFeatures(context, FOTOTABELLE, "filename = " + filenameLiteral(fileName) + " and _extid is null");
        database.updateFeatureRow(context, GEONOTIZTABELLE, Integer.parseInt(obrovexId), new HashMap(), true);
    }
}
