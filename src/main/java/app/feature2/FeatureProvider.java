/*
 * Turns feature-store work into content resolver calls, each with one path made of a command, the
 * namespace, the schema and a table. That work covers preferences, table creation and dropping,
 * indexes, bulk and transactional inserts, queries, updates, soft and hard deletes, and raw SQL.
 * Static methods need only a Context, and instance methods add the namespace and schema given at
 * construction. Values to store pass through putValue, which turns each declared Java type into a
 * ContentValues entry. Queries first read the column types with a structure query, map them
 * through sqliteTypeToClass, and wrap the open data cursor in a FeatureCursor. Bulk inserts are
 * closed by a $bulk/$close call sent from a finally block, and change tracking uses the _extid,
 * _deleted and _modified columns.
 */
package app.feature2;

import app.feature.FeatureAttributes;
import app.feature.FeatureIterator;
import app.feature.FeatureSchema;
import app.featurestore.FeatureCursor;
import app.task2.CancelToken;
import app.util.SurveyRenderer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import de.garverex.android.contentprovider.SpatialContentProvider;
import de.garverex.android.feature.Feature;
import de.garverex.mobile.mobile.lib.model.base.models.imp.Column;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKBWriter;

import logging.Logger;

/**
 * Client-side gateway to the feature store behind SpatialContentProvider.CONTENT_URI. Every operation is a
 * content resolver call whose action and target are packed into the URI path, and the whole path
 * is passed through Uri.encode before it is appended, so slashes inside the command reach the
 * provider as one encoded segment.
 */
public class FeatureProvider {

    /**
     * Bookkeeping column names: _id is the row key used by id lookups, _extid marks a row as
     * versioned, and _deleted and _modified hold millisecond timestamps written by the delete and
     * update methods below.
     */
    public static final String[] SYSTEM_COLUMNS = new String[]{"_id", "_extid", "_deleted", "_modified"};

    /**
     * Static and instance methods share this root, so a provider instance holds no URI of its own;
     * only namespace, schema and options differ between instances.
     */
    private static final Uri baseUri = SpatialContentProvider.CONTENT_URI;
    /**
     * Together with schema, this forms the first two segments of every table-level path,
     * namespace/schema/table. It is fixed at construction and used by every instance operation.
     */
    private String namespace;
    private String schema;
    /**
     * When true, putFeatureIds derives _extid, and _id when the id is numeric, from the feature id
     * on each row inserted by insertFeatureList and bulkInsert.
     */
    private boolean extIdEnabled;

    /**
     * Reused for geometries of the org.locationtech JTS package. Geometries of the older
     * com.vividsolutions package get a new writer for each value in putValue.
     */
    private WKBWriter wkbWriter = new WKBWriter();
    /**
     * Sent as the selection text of the drop and create structure calls in
     * createFeatureStoreWithOptions, so call setSrid before creating tables that need another
     * value.
     */
    private int srid = 31468;
    /**
     * Maps a table name to the column that gets the feature id instead of an attribute value
     * during insertFeatureList; null turns aliasing off.
     */
    private Map<String, String> columnAliases = null;

    /**
     * Defaults extIdEnabled to false, so inserted rows get no _extid or _id derived from the
     * feature id.
     */
    public FeatureProvider(String namespace, String schema) {
        this(namespace, schema, false);
    }

    public FeatureProvider(String namespace, String schema, boolean extIdEnabled) {
        this.namespace = namespace;
        this.schema = schema;
        this.extIdEnabled = extIdEnabled;
    }

    /**
     * Queries $preference/get/int/{key} and takes column 0 of the first row. A null or empty
     * cursor gives 0, so a stored 0 and a missing key return the same value.
     */
    public static int getIntPreference(final Context context, final String key) {
        final Uri uri = Uri
                .withAppendedPath(baseUri, encodePath("$preference/get/int/" + key));
        final Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        int value = 0;
        if (cursor != null && cursor.getCount() > 0
                && cursor.moveToFirst()) {
            value = cursor.getInt(0);
        }
        return value;
    }

    /**
     * The set comes in the cursor's extras bundle under the key itself, not in rows. The result is
     * null when the cursor is null or the extras lack the key, otherwise a new HashSet, so
     * duplicate strings collapse to one.
     */
    public static Set<String> getStringSetPreference(final Context context, final String key) {
        final Uri uri = Uri.withAppendedPath(baseUri,
                encodePath("$preference/get/set/" + key));
        final Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        Set<String> value = null;
        if (cursor != null) {
            if(cursor.getExtras().containsKey(key)){
                value = new HashSet<>(Arrays.asList(cursor.getExtras().getStringArray(key)));
            }
            cursor.close();
        }
        return value;
    }

    /**
     * Returns the empty string instead of null when nothing is found, so callers cannot tell an
     * unset key from a stored empty value.
     */
    public static String getStringPreference(final Context context, final String key) {
        final Uri uri = Uri.withAppendedPath(baseUri,
                encodePath("$preference/get/string/" + key));
        final Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        String value = null;
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                value = cursor.getString(0);
            }
            cursor.close();
        }
        return value == null ? "" : value;
    }

    /**
     * Returns -1 when no row comes back or any exception occurs; the exception is logged and not
     * rethrown. executeLegacySqls compares this result against its threshold.
     */
    public static int getVersionCode(final Context context) {
        int versionCode = -1;
        try {
            final Uri uri = Uri
                    .withAppendedPath(baseUri, encodePath("$versionCode"));
            final Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                versionCode = cursor.getInt(0);
            }
        } catch (Exception e) {
            Logger.error("could not determine version code: " + e.getMessage());
        }
        return versionCode;
    }

    /**
     * Uses an update with empty values as a request: the row count the provider returns is read as
     * a flag, and a positive count means an import is running for the project.
     */
    public static boolean isImporting(final Context context, final String projectName) {
        final Uri uri = Uri.withAppendedPath(baseUri,
                encodePath("$importing/" + projectName + "/getstate"));
        return context.getContentResolver()
                .update(uri, new ContentValues(0), null, null) > 0;
    }

    /**
     * Unboxes its argument, so a null Boolean would throw NullPointerException; putValue calls it
     * only after Boolean.class.isInstance, which is false for null.
     */
    private int booleanToInt(Boolean value) {
        return value ? 1 : 0;
    }

    /**
     * The query result is discarded, so only the provider-side effect counts, and failures are
     * logged instead of thrown. closeReadOnlyDb is the matching call.
     */
    public static void openReadOnlyDb(Context context) {
        try {
            final Uri uri = Uri.withAppendedPath(baseUri,
                    encodePath("$openRoDb"));
            context.getContentResolver().query(uri, null, null, null, null);
        } catch (Exception e) {
            Logger.error("could not open database in read only mode: " + e.getMessage());
        }
    }

    /**
     * With extIdEnabled, _extid always gets the parsed id, which is -1 when parsing fails, and _id
     * is overwritten only when parsing succeeds. For example, id "roads.42" sets both to 42, while
     * "roads.a7" writes _extid -1 and leaves _id as it was.
     */
    private void putFeatureIds(final ContentValues cv, final Feature feature) {
        if (extIdEnabled) {
            final int extid = parseFeatureId(feature);
            cv.put("_extid", extid);
            if (extid != -1) {
                cv.put("_id", extid);
            }
        }
    }

    /**
     * Dispatches on the declared attribute type, not the value's class, and tests null first so a
     * null value never reaches a cast. Callers that pass value.getClass() as the type get dispatch
     * by runtime class instead. An unsupported type throws ClassCastException, which aborts the
     * surrounding insert or update.
     */
    private void putValue(final ContentValues values, final String columnName, final Class<?> attributeType, final Object value) {
        if (value == null) {
            values.putNull(columnName);
        } else if (String.class.equals(attributeType)) {
            // Uses toString, so a non-String value declared as String, such as the Integer 5, is
            // stored as the text "5".
            final String valueString = value.toString();
            if (valueString.length() == 0) {
                // empty strings are stored as null
                values.putNull(columnName);
            } else {
                values.put(columnName, valueString);
            }
        } else if (Number.class.isAssignableFrom(attributeType)) {
            // Booleans in Byte or Integer columns become 1 or 0. Without this check, the Number
            // cast in the next branch would throw ClassCastException for a Boolean value.
            if (Byte.class.equals(attributeType) && Boolean.class.isInstance(value)) {
                values.put(columnName, booleanToInt((Boolean) value));
            } else if (Byte.class.equals(attributeType)) {
                values.put(columnName, ((Number)value).byteValue());
            } else if (Short.class.equals(attributeType)) {
                values.put(columnName, ((Number)value).shortValue());
            } else if (Integer.class.equals(attributeType) && Boolean.class.isInstance(value)) {
                values.put(columnName, booleanToInt((Boolean) value));
            } else if (Integer.class.equals(attributeType)) {
                values.put(columnName, ((Number)value).intValue());
            } else if (Long.class.equals(attributeType) || BigInteger.class.equals(attributeType)) {
                // BigInteger is narrowed with longValue, so only its low 64 bits are kept.
                values.put(columnName, ((Number)value).longValue());
            } else if (Float.class.equals(attributeType)) {
                values.put(columnName, ((Number)value).floatValue());
            } else if (Double.class.equals(attributeType) || BigDecimal.class.equals(attributeType)) {
                // BigDecimal is stored as a double, which holds only about 15 to 17 significant
                // digits.
                values.put(columnName, ((Number)value).doubleValue());
            }
        } else if (Date.class.isAssignableFrom(attributeType)) {
            // Dates are stored as milliseconds since the epoch, the same unit used for the
            // _deleted and _modified stamps.
            values.put(columnName, ((Date) value).getTime());
        } else if (Geometry.class.isAssignableFrom(attributeType) || com.vividsolutions.jts.geom.Geometry.class.isAssignableFrom(attributeType)) {
            if (value instanceof com.vividsolutions.jts.geom.Geometry) {
                values.put(columnName, new com.vividsolutions.jts.io.WKBWriter().write((com.vividsolutions.jts.geom.Geometry) value));
            } else {
                values.put(columnName, wkbWriter.write((Geometry) value));
            }
        } else if (Boolean.class.isAssignableFrom(attributeType)) {
            // Parses the value's text, so only a case-insensitive "true" gives 1, and any other
            // text, such as "yes" or "1", gives 0.
            values.put(columnName, Boolean.parseBoolean(value.toString())?1:0);
        } else {
            throw new ClassCastException("Class " + attributeType + " is not supported in FeatureProvider for " + columnName);
        }
    }
    /**
     * Builds a provider instance only to send a viewgeom structure query for fixed map and layer
     * names. The returned columns are ignored, so only the query's provider-side effect remains.
     */
    public static void updateCache(Context context){
        FeatureProvider provider = new FeatureProvider("just4updateCache", "map.0");
        provider.getViewGeomColumns(context, "just4updateCache", "just4updateCache");
    }

    /**
     * True only when the provider reports exactly one affected row.
     */
    public static boolean cleanStructure(Context context){
        final Uri uri = Uri.withAppendedPath(baseUri,
                encodePath("$structure/$clean"));
        return context.getContentResolver().update(uri, new ContentValues(0), null, null)==1;
    }

    /**
     * Keeps the text after the first dot, so "table.17" and "17" both give 17. "a.b.3" keeps
     * "b.3", which fails to parse and gives -1, as does any non-numeric id or one outside the int
     * range.
     */
    private static int parseFeatureId(final Feature feature) {
        int id = -1;
        String fid = feature.getID();
        int dotIndex = fid.indexOf(".");
        if (dotIndex > -1) {
            ++dotIndex;
            fid = fid.substring(dotIndex);
        }
        try {
            id = Integer.parseInt(fid);
        } catch (NumberFormatException n) {
            // not numeric, keep -1
        }
        return id;
    }

    /**
     * Matching call to openReadOnlyDb; errors are logged, not thrown.
     */
    public static void closeReadOnlyDb(Context context) {
        try {
            final Uri uri = Uri.withAppendedPath(baseUri,
                    encodePath("$closeRoDb"));
            context.getContentResolver().query(uri, null, null, null, null);
        } catch (Exception e) {
            Logger.error("could not close read only database: " + e.getMessage());
        }
    }

    /**
     * The flag travels in the path as the text "true" or "false", and the returned row count is
     * ignored.
     */
    public static void enableCacheGeomMetadata(Context context, boolean enable) {
        final Uri uri = Uri.withAppendedPath(baseUri,
                encodePath("$enableCacheGeomMetadata/" + enable));
        context.getContentResolver().update(uri, new ContentValues(0), null, null);
    }

    /**
     * Registers the namespace configuration with SurveyRenderer before telling the provider, which
     * gets the column names as the selection arguments of an empty update.
     */
    public static void useExtraNamespace(Context context, String namespace, String label, String database, String[] columns) {
        SurveyRenderer.putConfig(context, namespace, new SurveyRenderer.NamespaceConfig(database, columns, label));

        String path = null;
        // A null label picks the plain command; otherwise the label becomes an extra segment. For
        // example, namespace "x" with label "L" gives $useExtranamespaceForNamespace/x/L.
        if (label == null) {
            path = "$useExtranamespace/" + namespace;
        } else {
            path = "$useExtranamespaceForNamespace/" + namespace + "/" + label;
        }

        // The database name is appended only when columns are given, so with null columns the
        // database argument never reaches the provider.
        if(columns != null) {
            path += "/" + database;
        }

        final Uri uri = Uri.withAppendedPath(baseUri, encodePath(path));
        context.getContentResolver().update(uri, new ContentValues(0), null, columns);
    }

    /**
     * The set is sent as one comma-joined piece of the path, for example {a, b} as "a,b", in the
     * set's iteration order. Success means the first row's column 0 equals 1.
     */
    public static boolean putStringSetPreference(Context context, String key, Set<String> values) {
        final Uri uri = Uri
                .withAppendedPath(baseUri, encodePath("$preference/put/set/" + key +"/"+ StringUtils.join(values,",")));
        final Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        boolean isSuccess=false;
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                isSuccess= (cursor.getShort(0) == 1);
            }
            cursor.close();
        }
        return isSuccess;
    }

    /**
     * Returns the value on success and the empty string otherwise, the same convention as
     * getStringPreference, so storing an empty value cannot be told from a failure.
     */
    public static String putStringPreference(Context context, String key, String value) {
        final Uri uri = Uri.withAppendedPath(baseUri,
                encodePath("$preference/put/string/" + key + "/" + value));
        final Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        boolean isSuccess=false;
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                isSuccess= (cursor.getShort(0) == 1);
            }
            cursor.close();
        }
        return isSuccess?value:"";
    }

    /**
     * Sends the command as an empty update and ignores the returned row count.
     */
    public static void startByUser(final Context context) {
        final Uri uri = Uri.withAppendedPath(baseUri,
                encodePath("$startByUser"));
        context.getContentResolver().update(uri, new ContentValues(0), null, null);
    }

    /**
     * Builds a structure command without geometry options. A null table stops the path at the
     * namespace and schema level, which dropAllTables uses.
     */
    private Uri structureUri(final String commit, final String table) {
        return buildStructureUri(commit, table, null, null, null);
    }

    /**
     * Builds $structure/${commit}/{namespace}/{schema}, then /{table} if given, then
     * /{geomcol}/{x}/{y}. The three geometry parts are appended only when all are non-null and
     * non-empty, so passing geomcol alone has no effect.
     */
    private Uri buildStructureUri(final String commit, final String table, final String geomcol, final String xoffset, final String yoffset) {
        final StringBuilder pathBuilder = new StringBuilder(72);
        // For example, commit "geomcol" with table "roads" gives
        // $structure/$geomcol/{namespace}/{schema}/roads before encoding.
        pathBuilder.append("$structure/").append("$").append(commit).append("/").append(this.namespace).append("/").append(this.schema);
        if (table != null) {
            pathBuilder.append("/").append(table);
        }
        if (geomcol != null && xoffset != null && yoffset != null && !geomcol.isEmpty() && !xoffset.isEmpty() && !yoffset.isEmpty()) {
            pathBuilder.append("/").append(geomcol).append("/").append(xoffset).append("/").append(yoffset);
        }
        return Uri.withAppendedPath(baseUri, FeatureProvider.encodePath(pathBuilder.toString()));
    }

    /**
     * Every URI in this class passes through here, so changing the encoding changes what the
     * provider receives for every command.
     */
    private static String encodePath(String value) {
        return Uri.encode(value);
    }


    /**
     * True only when the first row's column 0 equals 1. A null or empty cursor gives false, the
     * same as a stored false.
     */
    public static boolean getBooleanPreference(Context context, String key) {
        final Uri uri = Uri.withAppendedPath(baseUri,
                encodePath("$preference/get/boolean/" + key));
        final Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        boolean isSuccess=false;
        if (cursor != null  && cursor.getCount() > 0 && cursor.moveToFirst()) {
                isSuccess= (cursor.getShort(0) == 1);
        }
        return isSuccess;
    }

    /**
     * Compares type names exactly, ignoring case, so "VARCHAR" or "INTEGER(10)" throws
     * ClassCastException, while null or an empty name defaults to String. That exception
     * propagates out of queryFeaturesWithOptions, which calls this for every column of the table.
     */
    private static Class<?> sqliteTypeToClass(final String sqliteTypename) {
        Class<?> result = String.class;
        if (sqliteTypename != null && !sqliteTypename.isEmpty()) {

            if (sqliteTypename.equalsIgnoreCase("TEXT")) {
                result = String.class;
            } else if (
                    sqliteTypename.equalsIgnoreCase("LONG") || sqliteTypename.equalsIgnoreCase("BIGINT")
                    ) {
                result = Long.class;
            } else if (sqliteTypename.equalsIgnoreCase("INTEGER")) {
                result = Integer.class;
            } else if  (sqliteTypename.equalsIgnoreCase("SMALLINT")) {
                result = Short.class;
            } else if  (sqliteTypename.equalsIgnoreCase("TINYINT")) {
                result = Byte.class;
            } else if (sqliteTypename.equalsIgnoreCase("FLOAT")) {
                result = Float.class;

            } else if (sqliteTypename.equalsIgnoreCase("REAL")||sqliteTypename.equalsIgnoreCase("DOUBLE")) {
                result = Double.class;
            } else if (sqliteTypename.equalsIgnoreCase("NUMERIC")) {
                result = BigDecimal.class;
            } else if (sqliteTypename.equalsIgnoreCase("GEOMETRY")) {
                result = Geometry.class;
            } else if (sqliteTypename.equalsIgnoreCase("DATE")) {
                result = Date.class;
            } else {
                throw new ClassCastException("Unknown sqliteTypename: " + sqliteTypename);
            }
        }
        return result;
    }
    /**
     * Uses NaN as the not-found value, so callers must test with Float.isNaN, because NaN == NaN
     * is false.
     */
    public static float getFloatPreference(Context context, String key) {
        final Uri uri = Uri.withAppendedPath(baseUri,
                encodePath("$preference/get/float/" + key));
        final Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        float value=Float.NaN;
        if (cursor != null  && cursor.getCount() > 0 && cursor.moveToFirst()) {
            value= cursor.getFloat(0);
        }
        return value;
    }

    /**
     * Get the name of the geometry column for a feature request. If the feature request has more than
     * one geometry column, it prefers the standard <code>geom</code> column over other possibly available
     * columns. If there is no such <code>geom</code> column, the first possible geometry column is used.
     *
     * @param context context for resolver of {@link FeatureProvider}
     * @param request The {@link FeatureRequest}
     * @return the name of the geometry column determined by the rules mentioned above
     */
    public String getGeometryColumnName(Context context, FeatureRequest request) {
        // The provider returns one row per geometry column of the request's table, with the name
        // in column 0.
        final Uri uri = structureUri("geomcol", request.getTypeName());
        final Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

        // there may be more than one geom column -- geom will be preferred
        String geometryColumnName = null;
        String selectedGeometryColumnName = null;
        // With one row the loop returns that name unchanged. With several rows, the first name is
        // kept as the fallback.
        int geometryColumnCount = cursor.getCount();
        // Trace for rows shape, geom: the first pass selects shape and resets to shape, and the
        // second finds geom and breaks, returning geom. For rows shape, line, both passes reset to
        // shape. With no rows the result is null.
        while (cursor.moveToNext()) {
            geometryColumnName = cursor.getString(0);
            if (geometryColumnCount > 1) {
                if (selectedGeometryColumnName == null) {
                    selectedGeometryColumnName = geometryColumnName;
                }
                if ("geom".equalsIgnoreCase(geometryColumnName)) {
                    break;
                }
                geometryColumnName = selectedGeometryColumnName;
            }
        }
        // Warns whenever several candidates existed, even when geom was found, naming the table as
        // schema_table.
        if (geometryColumnCount > 1) {
            Logger.warn("more than one geometry column defined for table " + schema + "_" + request.getTypeName() + ", using " + geometryColumnName);
        }
        cursor.close();
        return geometryColumnName;
    }

    /**
     * Get the view geometry definition of the given map and layer.
     *
     * @param context context for resolver of {@link FeatureProvider}
     * @return the first three columns of the last found row, or null if nothing was found
     */
    public String[] getViewGeomColumns(Context context, String mapName, String layerCode) {
        // Map and layer become two path segments after the viewgeom command. For example, map "m1"
        // and layer "L2" give $structure/$viewgeom/{namespace}/{schema}/m1/L2.
        final Uri uri = structureUri("viewgeom", mapName + "/" + layerCode);
        final Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

        String[] viewGeomColumns = null;
        while (cursor.moveToNext()) {
            viewGeomColumns = new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)};
        }
        cursor.close();
        return viewGeomColumns;
    }

    /**
     * Inserts arbitrary data. Note that you can only think of this as a key value pair style insertion.
     *
     * @param context       context for resolver of {@link FeatureProvider}
     * @param schemaName    name of the schema, table or view
     * @param attributes    key value pairs, condensed to a row
     *
     * @return identifier for the inserted row
     */
    public String insertRow(final Context context, final String schemaName, Map<String, Object> attributes) {
        // Types come from each value's runtime class, so an Integer is stored through intValue and
        // a Boolean through the Boolean branch. A null value stores SQL null. An unsupported class
        // throws ClassCastException before the provider is called.
        final ContentValues values = new ContentValues(attributes.size());
        Class<?> attributeType = null;
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            Object value = entry.getValue();
            if (value != null) {
                attributeType = value.getClass();
            } else {
                attributeType = null;
            }
            putValue(values, entry.getKey(), attributeType, value);
        }

        // The plain table path namespace/schema/table, the same form used for queries, updates and
        // deletes.
        final Uri uri = Uri.withAppendedPath(baseUri,
                encodePath(namespace + "/" + schema + "/" + schemaName));

        final Uri newUri = context.getContentResolver().insert(uri, values);

        if (newUri != null) {
            // The URI returned by the provider ends with the new row's id, which is returned as
            // text.
            return newUri.getLastPathSegment();
        } else {
            Logger.error(String.format("Error occurred during insert. Maybe schema: %s does not exists or attributes are wrong!", schemaName));
            return null;
        }
    }

    /**
     * Inserts the imported features into the feature store non-transactionally using
     * {@link FeatureProvider#insertFeatureList(Context, FeatureIterator, String, Column[], CancelToken, boolean, boolean)}.
     * See this method for further comments.
     *
     * @param context context for resolver of {@link FeatureProvider}
     * @param importedFeatures is the IteratorableCollection containing the imported features
     * @param schemaName name of the schema, table or view
     * @param attributes the attribute definitions of the given schema
     * @param cancelToken is a token to stop the import
     * @param collectIds if true then a list of all inserted feature ids will be returned, if false null
     *
     * @return list of ids of imported features, if collectIds was set true, otherwise null
     */
    public List<String> insertFeatures(Context context, FeatureIterator importedFeatures, String schemaName, Column[] attributes, CancelToken cancelToken, boolean collectIds) {
        // Passes transactional false, so the bulk execute path and its closing $bulk/$close call
        // are used.
        return insertFeatureList(context, importedFeatures, schemaName, attributes, cancelToken, collectIds, false);
    }

    /**
     * Inserts the imported features into the feature store in using a list of single insert operations
     *
     * @param context context for resolver of {@link FeatureProvider}
     * @param importedFeatures is the IteratorableCollection containing the imported features
     * @param schemaName name of the schema, table or view
     * @param attributes the attribute definitions of the given schema
     * @param cancelToken is a token to stop the import
     * @param collectIds if true then a list of all inserted feature ids will be returned, if false null
     * @param transactional if true then a transaction will be used to insert
     *
     * @return list of ids of imported features, if collectIds was set true, otherwise null
     */
    @SuppressWarnings("SameParameterValue")
    public List<String> insertFeatureList(Context context, FeatureIterator importedFeatures, String schemaName, Column[] attributes, CancelToken cancelToken, boolean collectIds, boolean transactional) {
        // Stays null unless collectIds is true, and it is the value returned.
        List<String> rcIds = null;
        if (collectIds) {
            rcIds = new ArrayList<>();
        }
        // Counts inserts handed to the resolver. The finally block logs it even when an exception
        // or cancellation ends the loop early.
        int nif = 0;
        try {
            // With no attribute definitions nothing is inserted, but the finally block still logs
            // and, on the bulk path, still sends the close call.
            if (attributes != null && attributes.length > 0) {
                Uri uri;
                if (transactional) {
                    // Transactional use the following uri-pattern "$transaction/$insert/{namespace}/{schema}/{table}"
                    uri = Uri.withAppendedPath(baseUri, encodePath("$transaction/$insert/" + namespace + "/" + schema + "/" + schemaName));
                } else {
                    // Non-Transactional use the following uri-pattern "$bulk/$execute/{namespace}/{schema}/{table}"
                    uri = Uri.withAppendedPath(baseUri, encodePath("$bulk/$execute/" + namespace + "/" + schema + "/" + schemaName));
                }
                ContentResolver resolver = context.getContentResolver();
                // insert content values loop
                while (importedFeatures.hasNext()) {
                    // Cancellation is checked before each feature, so a feature already started is
                    // finished, and the close call still runs afterwards.
                    if (cancelToken != null && cancelToken.isCancelled()) {
                        break;
                    }
                    Feature importedFeature = importedFeatures.next();
                    if (collectIds && rcIds != null) {
                        rcIds.add(importedFeature.getID());
                    }
                    final int nColumns = attributes.length;
                    final ContentValues cv = new ContentValues(nColumns);
                    for (int i = 0; i < nColumns; i++) {
                        String fieldName = attributes[i].getName();
                        // _synchronized is not copied from the feature; it gets the current time
                        // in milliseconds at insert.
                        if ("_synchronized".equals(fieldName)) {
                            // set to now
                            cv.put("_synchronized", System.currentTimeMillis());
                        } else {

                            Object value = null;

                            // the aliased id column of this table gets the feature id
                            if (columnAliases != null &&
                                columnAliases.get(schemaName) != null &&
                                fieldName.equalsIgnoreCase(columnAliases.get(schemaName))) {
                                value = importedFeature.getID();
                            } else {
                                // standard handling:
                                value = importedFeature.getAttribute(fieldName);
                            }


                            // Conversion follows the column's declared data type. A value of an
                            // incompatible class, such as a String in a Double column, throws
                            // ClassCastException and stops the loop.
                            putValue(cv, fieldName, attributes[i].getDataType(), value);
                        }
                    }
                    // Runs after the columns are filled, so with extIdEnabled a numeric parsed id
                    // overwrites any _id or _extid attribute copied above.
                    putFeatureIds(cv, importedFeature);


                    // The returned URI is not checked, so nif counts inserts handed to the
                    // resolver.
                    resolver.insert(uri, cv);

                    nif++;
                }
            }
        } catch (RuntimeException re) {
            // Logged and rethrown unchanged; the finally block still runs, so the bulk session is
            // closed.
            Logger.error(re);
            throw re;
        } finally {
            Logger.info(schemaName + " " + nif + " features inserted.");
            if (cancelToken != null && cancelToken.isCancelled()) {
                Logger.info("inserting features canceled.");
            }
            // Each non-transactional run ends with $bulk/$close for the same table, whether it
            // finished, was cancelled or threw. The transactional path sends no close call.
            if (!transactional) {
                // Non-Transactional use the following uri-pattern "$bulk/$close/{namespace}/{schema}/{table}"
                Uri beconUri = Uri.withAppendedPath(baseUri, encodePath("$bulk/$close/" + namespace + "/" + schema + "/" + schemaName));
                ContentValues closeValues = new ContentValues(0);
                context.getContentResolver().insert(beconUri, closeValues);
            }
        }
        return rcIds;
    }

    /**
     * Inserts the features into the feature store non-transactionally, using the schema of the
     * given iterator for the table name and the attributes.
     *
     * @param context context for resolver of {@link FeatureProvider}
     * @param features the features to insert
     * @param cancelToken is a token to stop the import
     */
    public void bulkInsert(Context context, FeatureIterator features, CancelToken cancelToken) {
        // The table name and column order both come from the iterator's schema, and attribute
        // values are read by index, so schema index i must match feature attribute index i. Unlike
        // insertFeatureList, this method does no _synchronized stamping and no column aliasing.
        final FeatureSchema featureSchema = features.getSchema();
        int nif = 0;
        try {
            // Non-Transactional use the following uri-pattern "$bulk/$execute/{namespace}/{schema}/{table}"
            final Uri uri = Uri.withAppendedPath(baseUri, encodePath("$bulk/$execute/" + namespace + "/" + schema + "/" + featureSchema.getSchemaName()));
            while (features.hasNext()) {
                if (cancelToken != null && cancelToken.isCancelled()) {
                    break;
                }
                Feature feature = features.next();
                final int nColumns = featureSchema.getAttributeCount();
                final ContentValues cv = new ContentValues(nColumns);
                for (int i = 0; i < nColumns; i++) {
                    putValue(cv, featureSchema.getName(i), featureSchema.getType(i), feature.getAttribute(i));
                }
                putFeatureIds(cv, feature);
                context.getContentResolver().insert(uri, cv);
                nif++;
            }
        } catch (RuntimeException re) {
            Logger.error(re);
            throw re;
        } finally {
            // If getSchema returned null, building the execute URI throws inside the try. These
            // null checks then keep the finally block from throwing again, and no close call is
            // sent.
            Logger.info((featureSchema != null ? featureSchema.getSchemaName() : "where?") + " " + nif + " features inserted.");
            if (cancelToken != null && cancelToken.isCancelled()) {
                Logger.info("inserting features canceled.");
            }
            if (featureSchema != null) {
                // Non-Transactional use the following uri-pattern "$bulk/$close/{namespace}/{schema}/{table}"
                Uri closeUri = Uri.withAppendedPath(baseUri, encodePath("$bulk/$close/" + namespace + "/" + schema + "/" + featureSchema.getSchemaName()));
                ContentValues closeValues = new ContentValues(0);
                context.getContentResolver().insert(closeUri, closeValues);
            }
        }
    }

    /**
     * Inserts the imported features into the feature store using
     * {@link FeatureProvider#insertFeatures(Context, FeatureIterator, String, Column[], CancelToken, boolean)}
     * without collecting the ids.
     *
     * @param context context for resolver of {@link FeatureProvider}
     * @param importedFeatures is the IteratorableCollection containing the imported features
     * @param schemaName name of the schema, table or view
     * @param attributes the attribute definitions of the given schema
     * @param cancelToken is a token to stop the import
     */
    public void insertFeaturesNonTransactional(Context context, FeatureIterator importedFeatures, String schemaName, Column[] attributes, CancelToken cancelToken) {
        // Passes collectIds false, so no id list is built and the result is dropped.
        insertFeatures(context, importedFeatures, schemaName, attributes, cancelToken, false);
    }

    /**
     * Queries features by a FeatureRequest, that contains a type name, an attribute array, a
     * filter (WHERE) clause and a sort order.
     *
     * @param context Context for resolver of {@link FeatureProvider}
     * @param request The input request containing table-name, columns, filter (whereClause)
     * @return featureIterator containing all found features by the request's where-clause  and selection
     */
    public FeatureIterator queryFeaturesByQuery(Context context, FeatureRequest request) {
        // Goes through queryFeatures, so rows marked deleted are left out.
        return queryFeatures(
                context,
                request.getTypeName(),
                request.getAttributes(),
                request.getFilter(),
                request.getSortBy()
        );

    }
    /**
     * Queries features of a table.
     *
     * @param context context for resolver of {@link FeatureProvider}
     * @param schemaName the table name
     * @param columns the columns to read, null or "*" for all columns
     * @param where the filter (WHERE) clause
     * @param filterDeleted true: only deleted records, false: only records not deleted, null: no filter on deleted records
     * @param sortBy sort by fields
     * @return the found features
     */
    public FeatureIterator queryFeaturesWithOptions(Context context, String schemaName, String[] columns, String where, Boolean filterDeleted, String sortBy) {

        // Uri to read the columnName of the current given schema
        final Uri metaUri = structureUri("table", schemaName);

        // For a table in a namespace registered with SurveyRenderer, the requested names are
        // lower-cased in place, which changes the caller's array.
        if(columns!=null) {
            if(SurveyRenderer.containsTable(namespace,schema,schemaName)) {
                for (int i = 0; i < columns.length; i++) {
                    final String value = columns[i];
                    columns[i] = value != null ? value.toLowerCase() : null;
                }
            }
            // A single null or "*" entry means all columns, the same as passing null.
            if (columns.length == 1&&(columns[0]==null||columns[0].equals("*"))) {
                columns=null;
            }
        }
        // The structure query returns one row per column, with the name in column 0 and the type
        // name in column 1. The requested columns go as the projection.
        final Cursor fieldsCursor = context.getContentResolver().query(metaUri, columns, null, null, null);

        final FeatureSchema oResultSchema = new FeatureSchema();
        oResultSchema.setSchemaName(schemaName);
        StringBuilder logMsgBuilder = null ;
        int nbUnknownClasses=0;
        // Column name to Java class, built from the structure rows and used both to check the
        // requested names and to build the result schema.
        final Map<String, Class<?>> mapColClass = new HashMap<String, Class<?>>();

        while (fieldsCursor.moveToNext()) {
            String fieldname = fieldsCursor.getString(0);
            Class<?> fieldClass = sqliteTypeToClass(fieldsCursor.getString(1));
            mapColClass.put(fieldname, fieldClass);
        }
        fieldsCursor.close();



        // When all columns are read, their order follows the HashMap key set, not the table
        // definition.
        if(columns==null){
            Set<String> allCols = mapColClass.keySet();
            columns = allCols.toArray( new String[allCols.size()] );
        }

        // check if given columns exist in table schema
        for (String column : columns) {
            // Unknown names fail before the data query is sent. Matching is case-sensitive, so
            // "Name" and "name" differ unless the lower-casing above applied.
            if (!mapColClass.containsKey(column)) {
                throw new IllegalArgumentException(String.format("Error querying features. Column with name '%s' does not exist in table '%s'.", column, schemaName));
            }

            final Class<?> clazz = (Class<?>) mapColClass.get(column);
            if ( clazz == null) {
                nbUnknownClasses++;
                if (logMsgBuilder == null) {
                    logMsgBuilder = new StringBuilder();
                }
                logMsgBuilder.append("unknown class for " + schemaName + "." + column + ", type map size " + mapColClass.size());

                // log for the first unknown class some detail info
                if( nbUnknownClasses==1) {
                    if (mapColClass.size() > 0) {
                        logMsgBuilder.append(", entries: ");
                        for (Map.Entry<String, Class<?>> entry : mapColClass.entrySet()) {
                            logMsgBuilder.append(entry.getKey()).append(":").append(entry.getValue()).append(" ");
                        }
                    }
                    logMsgBuilder.append(", all parameter columns: ");
                    for (String s : columns) {
                        logMsgBuilder.append(s).append(" ");
                    }
                }
            }
            // The schema is built before _id is moved to the front, so it keeps the caller's order
            // and holds _id only if it was requested or all columns were read.
            oResultSchema.addAttribute(column, clazz);
        }
        if (logMsgBuilder != null) {
            Logger.error(logMsgBuilder.toString());
        }

        final Uri uri = Uri.withAppendedPath(baseUri,
                encodePath(namespace + "/" + schema + "/" + schemaName));

        // add _id column to front of columns
        List<String> columnList = new ArrayList<>(Arrays.asList(columns));
        columnList.remove("_id");
        columnList.add(0, "_id");
        // toArray reuses the old array when the size is unchanged and allocates a longer one when
        // _id was added.
        columns = columnList.toArray(columns);

        String filterStr = where;
        // filterDeleted true replaces the where clause with _deleted is not null. false wraps a
        // non-blank clause and adds a condition, for example "a=1" becomes "(a=1) and _deleted is
        // null". null passes where through unchanged.
        if(filterDeleted!=null){
            if(filterDeleted){
                filterStr="_deleted is not null";
            }else if(StringUtils.isNotBlank( where)) {
                // 23 is the length of the added text: two parentheses, " and ", "_deleted" and "
                // is null".
                StringBuilder tmpStr= new StringBuilder(23+where.length());
                tmpStr.append("(").append(where).append(")").append(" and ").append("_deleted").append(" is null");
                filterStr=tmpStr.toString();
            }else{
                filterStr="_deleted is null";
            }
        }
        final Cursor queryCursor = context.getContentResolver().query(uri, columns, filterStr,
                null, sortBy);

        // The data cursor stays open inside the returned iterator; getFeatureById, for example,
        // closes it when done.
        return new FeatureCursor(oResultSchema, queryCursor);
    }

    /**
     * Passes filterDeleted false, so rows with _deleted set are always left out.
     */
    public FeatureIterator queryFeatures(Context context, String schemaName, String[] columns, String where, String sortBy) {
        return  queryFeaturesFiltered(
                context,
                schemaName,
                columns,
                where,
                false,
                sortBy
        );
    }
    /**
     * filterDeleted is boxed, so this path never reaches the null case of
     * queryFeaturesWithOptions, which skips the _deleted filter.
     */
    public FeatureIterator queryFeaturesFiltered(Context context, String schemaName, String[] columns, String where, boolean filterDeleted, String sortBy) {
        return  queryFeaturesWithOptions(
                context,
                schemaName,
                columns,
                where,
                filterDeleted,
                sortBy
        );

    }

    /**
     * Merges the local ids of new rows (no _extid), modified rows that have an _extid, and rows
     * marked deleted into one set, so an id found by several queries appears once. A missing table
     * gives an empty set.
     */
    public Set<Integer> getChangedIds(Context context, String schemaName) {
        Set<Integer> result=new HashSet<Integer>();
        if(tableExists(context, schemaName)) {
            String[] columns = new String[]{"_extid"};
            collectIds(queryNewFeatures(context, schemaName, columns), result);
            collectIds(queryModifiedFeatures(context, schemaName, columns), result);
            collectIds(queryExistingFeatures(context, schemaName, columns), result);
        }
        return result;
    }

    /**
     * Passes filterDeleted true, so the result holds rows that have _deleted set.
     */
    public FeatureIterator queryExistingFeatures(Context context, String schemaName, String[] columns) {
        return  queryFeaturesFiltered(
                context,
                schemaName,
                columns,
                "_extid is not null",
                true,
                null

        );
    }

    /**
     * Return the feature which has the given id in the given table or <code>null</code> if no such
     * feature exists.
     *
     * The <code>columns</code> parameter serves the same purpose as in
     * {@link #queryFeatures(Context, String, String[], String, String)}
     * .
     *
     * @param context    the context
     * @param schemaName the table name
     * @param columns    the list of columns
     * @param id         the id of the feature
     *
     * @return the feature with the given id or <code>null</code> if the feature could not found
     */
    public Feature getFeatureById(final Context context, final String schemaName, final String[] columns, final Integer id) {
        // The id is written into the clause as text. A null id gives "_id = null", which matches
        // no row in SQL, so the result is null.
        final String where = "_id = " + id;

        Feature oResultFeature = null;
        FeatureIterator featureIterator = null;

        try {
            // filterDeleted null applies no _deleted condition, so a row marked deleted is still
            // found.
            featureIterator =  queryFeaturesWithOptions(context, schemaName, columns, where, null, null);

            if (featureIterator.hasNext()) {
                oResultFeature = featureIterator.next();
            } else {
                Logger.error("could not find id " + id + " in table " + schemaName);
            }

            // A second matching row sets the result to null, so exactly one match is needed for a
            // non-null result.
            if (featureIterator!=null && featureIterator.hasNext()) {
                Logger.error("could find more than 1 entry with id " + id + " in table " + schemaName);
                oResultFeature = null;
            }
            featureIterator.close();
        } catch(Exception e) {
            Logger.error("error on trying to find id " + id + " in table " + schemaName + " Exception-Msg: "+e.getMessage());
        }
        return oResultFeature;
    }

    public FeatureIterator queryModifiedFeatures(Context context, String schemaName, String[] columns) {
        // Rows with both _modified and _extid set; rows marked deleted are left out by
        // queryFeatures.
        return  queryFeatures(context, schemaName, columns, "_modified is not null and _extid is not null", null);
    }

    public FeatureIterator queryNewFeatures(Context context, String schemaName, String[] columns) {
        // Rows never given an _extid; rows marked deleted are left out.
        return  queryFeatures(context, schemaName, columns, "_extid is null", null);
    }

    public void collectIds(FeatureIterator newFeatures, Set<Integer> ids) {
        // fill ids
        while (newFeatures.hasNext()) {
            // Each local id comes from FeatureAttributes.getLocalId and is parsed with
            // Integer.valueOf, so a non-numeric id throws NumberFormatException and stops the
            // collection.
            ids.add(Integer.valueOf(FeatureAttributes.getLocalId(newFeatures.next())));
        }
    }

    public FeatureIterator queryChangedOrNew(Context context, String schemaName, String[] columns) {
        // Covers in one query the rows of queryModifiedFeatures and queryNewFeatures, still
        // without rows marked deleted. queryFeaturesWithOptions wraps the whole clause in
        // parentheses before adding the _deleted condition.
        return  queryFeatures(context, schemaName, columns, "(_modified is not null and _extid is not null) or _extid is null", null);
    }

    /** counts records in table schemaName */
    public long countFeatures(final Context context, final String schemaName) {
        // Passes a null where clause, so the count carries no filter of its own.
        return countFilteredFeatures(context,schemaName, null);
    }
    /** counts records in table schemaName that match passed where */
    public long countFilteredFeatures(final Context context, final String schemaName, final String where) {

        // Count requests add a trailing /count segment to the table path, and the where clause
        // goes as the selection.
        final Uri queryUri = Uri
                .withAppendedPath(baseUri,
                        encodePath(namespace + "/" + schema + "/" + schemaName + "/count"));
        final Cursor cursor = context.getContentResolver().query(queryUri, null, where,
                null, null);
        // the count is in the first row
        long value = -1L;
        // -1 stays when the cursor is null, has no columns or no rows, so it signals that no count
        // was returned, not an empty table.
        if (cursor != null  && cursor.getColumnCount() > 0 && cursor.getCount() > 0 && cursor.moveToFirst() ) {
            value=cursor.getLong(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return value;
    }

    public void setColumnAliases(final Map<String, String> columnAliases) {
        // Keeps the caller's map reference, so later changes to that map affect following inserts;
        // null turns aliasing off.
        this.columnAliases = columnAliases;
    }

    public void createFeatureStore(final Context context, final FeatureSchema featureSchema) {
        // No geometry options, so the create URI ends at the table name.
        createFeatureStoreWithOptions(context, featureSchema, null, null, null);
    }

    public void createFeatureStoreWithOptions(final Context context, final FeatureSchema featureSchema, final String geomcolName, final String xoffset, final String yoffset) {
        // Each attribute becomes an entry mapping its column name to the Java class name of its
        // type, for example an Integer column gives "java.lang.Integer".
        final ContentValues cv = new ContentValues(featureSchema
                .getAttributeCount());
        // Dots and parentheses are replaced by underscores, so "a.b(c)" becomes "a_b_c_". Two
        // names that differ only in these characters collapse to one key, and the later type wins.
        final char[] invalidCharacters = {'.', '(', ')'};
        for (int i = 0; i < featureSchema.getAttributeCount(); i++) {
            String fieldName = featureSchema.getName(i);
            boolean isInvalid = false;
            for (char invalidCharacter : invalidCharacters) {
                if (fieldName.contains(Character.toString(invalidCharacter))) {
                    isInvalid = true;
                    fieldName = fieldName.replace(invalidCharacter, '_');
                }
            }
            if (isInvalid) {
                Logger.warn("FeatureProvider create feature store for " + featureSchema.getSchemaName() + " with invalid attribute character(s) " + featureSchema.getName(i));
            }

            cv.put(fieldName, featureSchema.getType(i).getName());
        }
        // The table is dropped before it is created, so this replaces any existing table with that
        // name. Both calls carry the srid as selection text and the same column map.
        context.getContentResolver().update(structureUri("drop", featureSchema.getSchemaName()), cv, srid + "", null);
        context.getContentResolver().update(buildStructureUri("create", featureSchema.getSchemaName(), geomcolName, xoffset, yoffset), cv, srid + "", null);
    }

    public void setSrid(int srid) {
        // Affects only later createFeatureStore calls; tables already created keep the value they
        // were built with.
        this.srid = srid;
    }

    public void createIndex(Context context, String schemaName, String indexName, String[] fields) {
        // A blank index name or an empty field list skips the call. Each field is "column" or
        // "column ORDER", split on spaces: "name DESC" maps name to DESC, "name" maps name to
        // null, and words after the second are dropped.
        if (StringUtils.isNotBlank(indexName) && fields != null && fields.length > 0) {
            ContentValues values = new ContentValues(fields.length);
            for (int i = 0; i < fields.length; i++) {
                String strValue = null;
                String[] tmp = fields[i].split(" ");
                if (tmp.length > 1) {
                    strValue = tmp[1];
                }
                values.put(tmp[0], strValue);
            }
            // The table and the index name form the last two path segments of the createIndex
            // command.
            context.getContentResolver().update(structureUri("createIndex", schemaName + "/" + indexName), values, null, null);
        }
    }

    public void createSpatialIndex(Context context, FeatureSchema schema, String geometryField) {

        // A null or blank geometry field skips the call. Otherwise the table name and the field
        // form the last two segments of the command.
        if (geometryField != null && geometryField.trim().length() != 0) {
            context.getContentResolver().update(
                    structureUri("createSpatialIndex", schema.getSchemaName() + "/" + geometryField),
                    new ContentValues(0), null, null);
        }
    }

    public boolean deleteFeature(final Context context, final Feature feature) {
        // Rows without an _extid are removed outright. Rows with one are only stamped with
        // _deleted, and their id must parse as a plain int, else Integer.parseInt throws
        // NumberFormatException.
        Object externalId = feature.getAttribute("_extid");
        if (externalId == null) {
            return purgeFeature(context,feature);
        } else {
            String sId=feature.getID();
            int nId = Integer.parseInt(sId);
            String tableName= feature.getFeatureType().getSchemaName();
            return markFeatureDeleted(context,tableName,nId);
        }
    }

    public boolean purgeFeature(final Context context, final Feature feature) {
        final FeatureSchema schema = feature.getFeatureType();
        // The feature id is the last path segment, and true means exactly one row was deleted.
        final Uri uri = Uri.withAppendedPath(
                baseUri,
                encodePath(namespace + "/" + this.schema + "/" + schema.getSchemaName()
                        + "/" + feature.getID())
        );
        return context.getContentResolver().delete(uri, null, null) == 1;
    }

    public void dropAllTables(final Context context) {
        // A null table stops the drop command at the namespace and schema level.
        final Uri uri = structureUri("drop", null);
        final ContentValues cv = new ContentValues(0);
        context.getContentResolver().update(uri, cv, null, null);
    }

    /**
     * Update all attributes of the given feature in the database.
     *
     * @param context the context
     * @param feature the feature to update
     *
     * @return <code>true</code> if the feature was updated, otherwise <code>false</code>
     */
    public boolean updateFeature(final Context context, final Feature feature) {
        // A null list of changed names writes every schema attribute.
        return updateFeatureAttributes(context, feature, null);
    }
    public boolean markFeatureDeleted(final Context context, final String tableName, final int id) {
        // Soft delete: only _deleted gets the current time, and updateModified false leaves
        // _modified untouched.
        Map<String,Object> attributes=new HashMap<>(1);
        attributes.put("_deleted",System.currentTimeMillis());
        return updateFeatureRow(context,tableName,id, attributes, false);
    }

    public boolean updateFeatureAttributes(final Context context, final Feature feature, final List<String> changedAttributeNames) {
        final FeatureSchema schema = feature.getFeatureType();
        // A feature counts as versioned when its _extid attribute is non-null, and only then is
        // _modified stamped.
        final boolean versioned = feature.getAttribute("_extid") != null;
        final int numberAttributes = versioned ? schema.getAttributeCount()
                + 1 : schema.getAttributeCount();
        ContentValues values;
        if (changedAttributeNames == null){
            values = new ContentValues(numberAttributes);
            for (int i = 0; i < schema.getAttributeCount(); i++) {
                String fieldName = schema.getName(i);
                putValue(values, fieldName, schema.getType(i), feature.getAttribute(i));
            }
        }else {
            values = new ContentValues(changedAttributeNames.size() + (versioned ? 1 : 0));
            // Only schema attributes whose names match an entry exactly are written, and names not
            // in the schema are ignored. An empty list with an unversioned feature sends empty
            // values.
            for (int i = 0; i < schema.getAttributeCount(); i++) {
                String fieldName = schema.getName(i);
                for (String attributeName : changedAttributeNames) {
                    if(attributeName.equals(fieldName)){
                        putValue(values, fieldName, schema.getType(i), feature.getAttribute(i));
                    }
                }
            }
        }
        if (versioned) {
            long modifiedTime = System.currentTimeMillis();
            values.put("_modified", modifiedTime);
            // The same timestamp goes to the stored row and to the in-memory feature, so both hold
            // the same _modified value after the call.
            feature.setAttribute("_modified", modifiedTime);
        }
        Uri uri = Uri
                .withAppendedPath(baseUri, encodePath(namespace + "/" + this.schema
                                + "/" + schema.getSchemaName() + "/" + feature.getID()
                        )
                );
        // The feature id is the last path segment, and true means exactly one row changed.
        int success = context.getContentResolver().update(uri, values, null, null);
        return success == 1;
    }

    public boolean markFeaturesDeleted(final Context context, final String schemaName, final String filter) {
        // One timestamp is shared by every row matched by filter. Passing the Long's own class
        // makes putValue store it through the Long branch.
        final Long deleteTimestap=System.currentTimeMillis();
        final ContentValues values = new ContentValues(1);
        putValue(values, "_deleted", deleteTimestap.getClass(), deleteTimestap);
        final Uri uri = Uri
                .withAppendedPath(baseUri, encodePath(namespace + "/" + this.schema
                        + "/" + schemaName
                )
                );
        // Reports success when at least one row matched, unlike the single-row methods, which
        // require exactly one.
        final int success = context.getContentResolver().update(uri, values, filter, null);
        return success > 0;
    }

    public boolean updateFeatureRow(final Context context, final String tableName, final int id, final Map<String,Object> attributes, boolean updateModified) {
        Map<String,Object> atts=attributes;
        // A null map counts as empty. An empty map without updateModified returns false and never
        // calls the provider.
        if(atts==null){
           atts=new HashMap<>(0);
        }
        if(atts.size()==0&&!updateModified){
           return false;
        }
        // Room for one more entry when _modified will be added. Value types follow each value's
        // runtime class, as in insertRow.
        final int nAtts=updateModified?atts.size()+1:atts.size();
        final ContentValues values = new ContentValues(nAtts);
        Class<?> attributeType = null;
        for (Map.Entry<String, Object> entry : atts.entrySet()) {
            Object value = entry.getValue();
            if (value != null) {
                attributeType = value.getClass();
            } else {
                attributeType = null;
            }
            putValue(values, entry.getKey(), attributeType, value);
        }
        if(updateModified) {
            values.put("_modified", System.currentTimeMillis());
        }

        final Uri uri = Uri.withAppendedPath(baseUri,
                encodePath(namespace + "/" + this.schema + "/" + tableName
                + "/" + id)
            );
        // The id is the last path segment, and true means exactly one row changed.
        int success = context.getContentResolver().update(uri, values, null, null);
        return success == 1;
    }

    public int deleteFeatures(final Context context, final String tableName, final String filter) {
        final Uri uri = Uri.withAppendedPath(baseUri,
                encodePath(namespace + "/" + schema + "/" + tableName));
        // Hard delete of the rows matching filter; returns the count reported by the provider.
        return context.getContentResolver().delete(uri, filter, null);
    }
    public int updateFeatures(final Context context, final String tableName, final Map<String,Object> attributes, final String filter) {
        // Passes updateModified true, so _modified is stamped and a filter is not required.
        return updateFeaturesWithFilter( context,  tableName, attributes, filter, true);
    }

    public boolean deleteFeatureById(final Context context, final String tableName, final Integer id){
        final Uri uri = Uri.withAppendedPath(baseUri,
                encodePath(namespace + "/" + schema + "/" + tableName+"/"+id));
        // Hard delete by id in the path; true only if exactly one row was removed.
        return context.getContentResolver().delete(uri, null, null)==1;
    }

    public  int updateFeaturesWithFilter(Context context, final String tableName, final Map<String, Object> attributes, final String filter, final boolean updateModified) {
        // Null or empty attributes return 0 before anything else runs.
        if(attributes==null||attributes.size()==0){
            return 0;
        }
        int nbUpdated=0;
        if(updateModified){
            // _modified is put into the caller's map, so the map is changed by this call. Without
            // the stamp, a non-empty filter is required, which stops an unstamped update from
            // covering the whole table.
            attributes.put("_modified",System.currentTimeMillis());
        }else if(filter==null||filter.isEmpty()){
            throw new IllegalArgumentException("filter has to have value for updating features without setting modified time stamp");
        }
        final ContentValues values = new ContentValues(attributes.size());
        Class<?> attributeType = null;
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            Object value = entry.getValue();
            if (value != null) {
                attributeType = value.getClass();
            } else {
                attributeType = null;
            }
            putValue(values, entry.getKey(), attributeType, value);
        }
        // update given attributes in values in feature store table
        final Uri uri = Uri.withAppendedPath(baseUri,
                encodePath(namespace + "/" + schema + "/" + tableName));
        // Returns the number of rows the provider reports as updated.
        nbUpdated = context.getContentResolver().update(uri, values, filter, null);
        return nbUpdated;
    }

    public boolean executeSql(final Context context, final String statement) {
        final Uri uri = Uri.withAppendedPath(SpatialContentProvider.CONTENT_URI,
                encodePath("$execute/$sql"));
        final ContentValues cv = new ContentValues(0);
        // The statement goes as the selection text, and true means the provider returned exactly
        // 1.
        return context.getContentResolver().update(uri, cv, statement, null) == 1;
    }

    public boolean executeSqls(final Context context, final String... statements) {
        final Uri uri = Uri.withAppendedPath(SpatialContentProvider.CONTENT_URI,
                encodePath("$execute/$transactionalSqls"));
        final ContentValues cv = new ContentValues(0);
        // A single statement goes to executeSql. Several go as selection arguments of one
        // $transactionalSqls call and count as done only when the returned number equals the
        // number of statements. An empty array takes this path and succeeds when 0 is returned.
        if(statements.length==1){
           return executeSql(context, statements[0]);
        }
        return context.getContentResolver().update(uri, cv, null, statements) == statements.length;
    }

    @SuppressWarnings("SameParameterValue")
    @Deprecated
    public boolean executeLegacySqls(final Context context, final String[] statements) {
        // A version code of at least 1300 gets the transactional command. Lower codes, including
        // -1 when the version cannot be read, use plain $execute.
        if (getVersionCode(context) >= 1300) {
            return executeSqls(context, statements);
        }
        final Uri uri = Uri.withAppendedPath(SpatialContentProvider.CONTENT_URI,
                encodePath("$execute"));
        final ContentValues cv = new ContentValues(0);
        return context.getContentResolver().update(uri, cv, null, statements) == statements.length;
    }

    public boolean tableExists(Context context, final String tableName) {
        // A table counts as present when the structure query for its _id column returns at least
        // one row.
        return tableHasColumnValues(context, tableName,"_id");
    }


    public boolean tableHasColumnValues(final Context context, final String tableName,final String columnName) {
        // Queries table structure, not data: with the column as projection, a positive row count
        // means true, and a null cursor gives false.
        final Uri metaUri = structureUri("table", tableName);
        final String[] columns = new String[]{columnName};
        final Cursor cursor = context.getContentResolver().query(metaUri, columns, null, null,
                null);
        final int count = cursor != null ? cursor.getCount() : 0;
        if (cursor != null) {
            cursor.close();
        }
        return count > 0;
    }



    public FeatureSchema getTableStructure(Context context, String tableName) {
        // The where clause 1=0 matches no rows, so only the schema built from the structure query
        // is used.
        return queryFeatures(context,tableName,null,"1=0",null).getSchema();
    }
}
