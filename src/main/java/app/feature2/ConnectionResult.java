/*
 * Routes feature reads, counts and writes to one of two stores chosen at construction: a
 * FeatureProvider over a local database table, or a MobileFeatureAccess working through a
 * SessionClient. Only the store for the chosen mode is created, and every method checks
 * useDatabase before touching a store, so the other one stays null without being dereferenced.
 * Before a read or count, an optional bounding-box extent is turned into a predicate and ANDed
 * onto the request's filter, and the request is then flagged. Writes work only in database mode
 * and return false or an empty string otherwise, while counting works only in file mode and
 * returns -1 in database mode.
 */
package app.feature2;

import app.feature.FeatureIterator;
import app.net.status.SessionClient;
import app.remote.read.ImportHandler;
import app.util.SurveyRenderer;

import android.content.Context;

import de.garverex.android.feature.Feature;

import java.util.Map;

import org.locationtech.jts.geom.Envelope;

public class ConnectionResult {

    private SessionClient schema;
    private String tableName;
    private FeatureProvider databaseStore;
    private boolean useDatabase;
    private MobileFeatureAccess fileStore;

    /**
     * File mode: with no table given, only the SessionClient-backed file store is built.
     */
    public ConnectionResult(SessionClient schema){
        this(false, schema, null, null);
    }

    /**
     * Database mode: the table name is kept for qualifying names and for choosing the id column,
     * and both names are handed to the FeatureProvider.
     */
    public ConnectionResult(String tableName, String dbRefTable){
        this(true, null, tableName, dbRefTable);
    }

    public ConnectionResult(boolean useDatabase, SessionClient schema, String tableName, String dbRefTable){
        this.useDatabase = useDatabase;
        this.tableName = tableName;
        this.schema = schema;

        if(useDatabase){
            databaseStore = new FeatureProvider(tableName, dbRefTable);
        } else {
            fileStore = new MobileFeatureAccess();
        }
    }

    /**
     * Does nothing for a request that is already flagged. In database mode the predicate limits
     * the view's id column to rows whose SpatialIndex search frame is the extent's BuildMbr
     * rectangle, using ROWID when getViewGeomColumns returns null. Otherwise it is BBOX(table,
     * minX, minY, maxX, maxY), for example BBOX(geom, 0.0, 0.0, 10.0, 10.0). The context is only
     * read in database mode, which is why countFeatures can pass null in file mode.
     */
    private void appendSpatialFilter(Context context, String table, FeatureRequest request, Envelope extent){
        if (request.isFlagged()) {
            return;
        } else {
            StringBuilder sb = new StringBuilder();
            if (useDatabase) {
                String mobileName = SurveyRenderer.qualifiedName(context, tableName, request.getKey(), request.getTypeName());

                // if the optional statement f_geometry_column of the materialized view was not found
                String idCol = "ROWID";
                String[] viewInfo = databaseStore.getViewGeomColumns(context, mobileName, table);
                if (viewInfo != null) {
                    // get the primary key for the view
                    idCol = viewInfo[0];
                }

                // now append the table name to the primary key to generate a valid predicate

                sb.append(mobileName);
                sb.append(".");
                sb.append(idCol);
                sb.append(" IN ( SELECT ROWID FROM SpatialIndex");
                sb.append(" WHERE f_table_name = '");
                sb.append(mobileName);
                sb.append("' AND f_geometry_column = '");
                sb.append(table);
                sb.append("' AND search_frame = BuildMbr(");
                sb.append(extent.getMinX());
                sb.append(", ");
                sb.append(extent.getMinY());
                sb.append(", ");
                sb.append(extent.getMaxX());
                sb.append(", ");
                sb.append(extent.getMaxY());
                sb.append(") ");
                sb.append(")");
            } else {
                sb.append("BBOX(");
                sb.append(table);
                sb.append(", ");
                sb.append(extent.getMinX());
                sb.append(", ");
                sb.append(extent.getMinY());
                sb.append(", ");
                sb.append(extent.getMaxX());
                sb.append(", ");
                sb.append(extent.getMaxY());
                sb.append(")");
            }
            appendWhereClause(request, sb.toString());
            // Flagging after the append stops a later openReader or countFeatures call on the same
            // request from adding the predicate a second time.
            request.setFlagged(true);
        }
    }

    /**
     * Joins with AND: an existing filter "a = 1" and the predicate "BBOX(...)" become "(a = 1) and
     * BBOX(...)". A null filter yields just the predicate, and a blank filter such as "  " is
     * kept, with the predicate appended and no "and".
     */
    private static void appendWhereClause(FeatureRequest request, String predicate) {
        String filter = request.getFilter();
        if (filter == null) {
            filter = "";
        } else if (filter.trim().length() > 0) {
            filter = "(" + filter + ") and ";
        }
        filter += predicate;
        request.setFilter(filter);
    }

    /**
     * In database mode, returns the result of the store's deleteFeature for this feature; file
     * mode does nothing and returns false.
     */
    public boolean matchesFeature(Context context, Feature feature){
        if(useDatabase){
            return databaseStore.deleteFeature(context, feature);
        } else {
            return false;
        }
    }

    /**
     * Database mode returns -1 without querying. In file mode, a non-null extent is first added as
     * a BBOX filter using the feature name from buildQuery. If that lookup throws or gives null,
     * the count runs without the spatial filter. The request's filter and flag are changed as a
     * side effect.
     */
    public int countFeatures(FeatureRequest request, Envelope extent) {
        if(useDatabase){
            return -1;
        } else {
            if (extent != null) {
                String table = null;
                try {
                    table = buildQuery(null, request);
                } catch (Exception e) {
                }
                if (table != null) {
                    appendSpatialFilter(null, table, request, extent);
                }
            }
            return fileStore.getFeatureCount(schema, request);
        }
    }

    public String buildQuery(Context context, FeatureRequest request){
        if(useDatabase){
            return databaseStore.getGeometryColumnName(context, request);
        } else {
            return fileStore.getFeatureName(schema, request);
        }
    }

    /**
     * Database mode returns the store's insertRow result; file mode returns an empty string
     * without writing anything.
     */
    public String insertRow(Context context, String tableName, Map<String, Object> attributes){
        if(useDatabase){
            return databaseStore.insertRow(context, tableName, attributes);
        } else {
            return "";
        }
    }

    /**
     * A plain read with no geometry column, extent or callback handler, so no spatial filter is
     * added.
     */
    public FeatureIterator getReader(Context context, FeatureRequest request){
        return openReader(context, request, null, null, null);
    }

    /**
     * The spatial filter is added only when both extent and geomColumn are given. In database
     * mode, a non-blank fid filter is ANDed on as an equality on _extid when tableName is null or
     * exactly "map.0", or on _id otherwise; for example, tableName "roads" and fid "42" give "_id
     * = 42". File mode does not apply the fid filter here and passes the handler to the file
     * store.
     */
    public FeatureIterator openReader( Context context, FeatureRequest request, final String geomColumn, Envelope extent, final ImportHandler handler){
        if(extent != null && geomColumn != null){
            appendSpatialFilter(context, geomColumn, request, extent);
        }

        if(useDatabase){
            String fidFilter = request.getFidFilter();
            if(fidFilter != null && fidFilter.trim().length() > 0){
                String idColumn = "_extid";
                if(tableName != null && !tableName.equals("map.0")) {
                    idColumn = "_id";
                }
                String sql = idColumn + " = " + fidFilter;
                appendWhereClause(request, sql);
            }

            return databaseStore.queryFeaturesByQuery(context, request);
        } else {
            return fileStore.readFeaturesWithCallback(schema, request, null, handler);
        }
    }

    /**
     * In database mode, returns the store's updateFeature result; file mode returns false.
     */
    public boolean containsFeature(Context context, Feature feature){
        if(useDatabase){
            return databaseStore.updateFeature(context, feature);
        } else {
            return false;
        }
    }

    /**
     * Passes the statement, count, options and endTransaction flag unchanged to updateFeatureRow
     * in database mode; file mode returns false without running anything.
     */
    public boolean executeStatement(Context context, String statement, int count, Map<String, Object> statementOptions, boolean endTransaction){
        if(useDatabase){
            return databaseStore.updateFeatureRow(context, statement, count, statementOptions, endTransaction);
        } else {
            return false;
        }
    }


}
