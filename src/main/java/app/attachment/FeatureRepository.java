/*
 * Reads and writes Feature records through a ConnectionResult that openDatabase builds anew on
 * every public call. With useSyncFilter set, the connection comes from the constants' tile name
 * and cache key, and openCursor widens the requested columns for reads; otherwise the shared
 * ConnectionManager supplies it. A missing connection never throws to the caller: methods return
 * an empty string, false, null or an empty list instead. Errors raised while reading a cursor are
 * logged and then rethrown.
 */
package app.attachment;

import android.app.Application;

import app.config.AppConstants;
import app.feature.FeatureIterator;
import app.feature2.ConnectionResult;
import app.feature2.FeatureRequest;
import app.util.ConnectionManager;

import de.garverex.android.feature.Feature;

import kotlin.ResultKt;

import kotlin.collections.CollectionsKt;

import app.layer.LayerException;

import logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class FeatureRepository {
    private final Application application;
    private final AppConstants constants;
    private final boolean useSyncFilter;

    public FeatureRepository(Application application, AppConstants constants, boolean useSyncFilter) {
        Intrinsics.checkNotNullParameter(application, "application");
        Intrinsics.checkNotNullParameter(constants, "constants");
        this.application = application;
        this.constants = constants;
        this.useSyncFilter = useSyncFilter;
    }

    /**
     * Default-argument constructor: bit 4 of i marks useSyncFilter as omitted, so i = 4 always
     * gives true and i = 0 passes z through; the marker is ignored.
     */
    public FeatureRepository(Application application2, AppConstants appConstants, boolean z, int i, DefaultConstructorMarker defaultConstructorMarker) {
        this(application2, appConstants, (i & 4) != 0 ? true : z);
    }

    /**
     * Returns null only when a LayerException is caught; callers treat null as having no
     * connection.
     */
    private final ConnectionResult openDatabase() {
        try {
            // keeps the catch of the checked LayerException valid
            if (false) {
                throw (LayerException) null;
            }
            if (this.useSyncFilter) {
                return new ConnectionResult(this.constants.getTileName(), this.constants.getCacheKey());
            }
            // Without the sync filter, the connection comes from getOrLogin on the singleton,
            // keyed by the constants' offset.
            return new ConnectionResult(ConnectionManager.getInstance().getOrLogin(this.application, this.constants.getOffset()));
        } catch (LayerException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when there is no connection, when the reader is null, or when getReader throws
     * IllegalArgumentException, which is logged rather than propagated.
     */
    private final FeatureIterator openCursor(FeatureRequest featureRequest) {
        FeatureIterator featureIterator = null;
        ConnectionResult connectionResult = openDatabase();
        if (connectionResult != null) {
            if (this.useSyncFilter) {
                String[] attrs = featureRequest.getAttributes();
                Intrinsics.checkNotNullExpressionValue(attrs, "getAttributes(...)");
                // The attributes are copied into an ArrayList because Arrays.asList is fixed-size.
                // For example, {"name"} becomes {"name", "_id", "_extid", "_deleted",
                // "_modified"}, while a list containing "*" keeps its content.
                List newAttrs = new ArrayList(java.util.Arrays.asList(attrs));
                if (!newAttrs.contains("*")) {
                    CollectionsKt.addAll(newAttrs, new String[]{"_id", "_extid", "_deleted", "_modified"});
                }
                // The caller's request object is modified in place, so it carries the extra
                // columns afterwards.
                featureRequest.setAttributes((String[]) newAttrs.toArray(new String[0]));
            }
            try {
                FeatureIterator reader = connectionResult.getReader(this.application, featureRequest);
                if (reader != null) {
                    featureIterator = reader;
                }
            } catch (IllegalArgumentException e) {
                Logger.error(e);
            }
        }
        return featureIterator;
    }

    public final String insertRow(String schema, Map<String, ? extends Object> attr) {
        String rowId;
        Intrinsics.checkNotNullParameter(schema, "schema");
        Intrinsics.checkNotNullParameter(attr, "attr");
        ConnectionResult connectionResult = openDatabase();
        // Returns an empty string when there is no connection or no row id.
        return (connectionResult == null || (rowId = connectionResult.insertRow(this.application, schema, (Map) attr)) == null) ? "" : rowId;
    }

    /**
     * false means either no match or no connection; the two cases are not told apart.
     */
    public final boolean exists(Feature feature) {
        Intrinsics.checkNotNullParameter(feature, "feature");
        ConnectionResult connectionResult = openDatabase();
        if (connectionResult != null) {
            return connectionResult.matchesFeature(this.application, feature);
        }
        return false;
    }

    /**
     * Returns the first row matched by the request, or null when there is no cursor or the cursor
     * is empty; an empty cursor is also logged with its table and filter.
     */
    public final Feature loadFeature(FeatureRequest qd, int property) {
        Intrinsics.checkNotNullParameter(qd, "qd");
        FeatureIterator cursor = openCursor(qd);
        if (cursor != null) {
            Object result;
            try {
                Feature feature;
                if (cursor.hasNext()) {
                    feature = cursor.next();
                } else {
                    Logger.warn("Table " + qd.getTypeName() + " mit Filter " + qd.getFilter() + " konnte nicht geladen werden!");
                    feature = null;
                }
                cursor.close();
                result = (feature);
            } catch (Throwable th) {
                // A caught throwable becomes a failure value. Below, its message (or a fixed text
                // when null) is logged and throwOnFailure rethrows the original, so read errors
                // still reach the caller.
                result = (ResultKt.createFailure(th));
            }
            if (ResultCalls.isSuccess(result)) {
                return (Feature) result;
            }
            Throwable error = ResultCalls.exceptionOrNull(result);
            if (error != null) {
                String message = error.getMessage();
                Logger.warn(message == null ? "Error loadFeature" : message);
            }
            ResultKt.throwOnFailure(result);
        }
        return null;
    }

    /**
     * Drains the cursor into a new mutable list; read failures are logged and rethrown as in
     * loadFeature.
     */
    public final List<Feature> loadFeatures(FeatureRequest qd) {
        Intrinsics.checkNotNullParameter(qd, "qd");
        FeatureIterator cursor = openCursor(qd);
        if (cursor != null) {
            Object result;
            try {
                ArrayList features = new ArrayList();
                while (cursor.hasNext()) {
                    features.add(cursor.next());
                }
                cursor.close();
                result = (features);
            } catch (Throwable th) {
                result = (ResultKt.createFailure(th));
            }
            if (ResultCalls.isSuccess(result)) {
                return (List) result;
            }
            Throwable error = ResultCalls.exceptionOrNull(result);
            if (error != null) {
                String message = error.getMessage();
                Logger.warn(message == null ? "Error loadFeatureList" : message);
            }
            ResultKt.throwOnFailure(result);
        }
        // Without a cursor the result is Kotlin's read-only empty list, so callers must not add to
        // the returned list in that case.
        return CollectionsKt.emptyList();
    }

    /**
     * Same fallback as exists, but this delegates to containsFeature instead of matchesFeature.
     */
    public final boolean contains(Feature feature) {
        Intrinsics.checkNotNullParameter(feature, "feature");
        ConnectionResult connectionResult = openDatabase();
        return connectionResult != null ? connectionResult.containsFeature(this.application, feature) : false;
    }

    /**
     * Returns false when there is no connection, otherwise whatever executeStatement reports for
     * this record, map and create flag.
     */
    public final boolean updateRecord(String tableName, int recordId, Map<String, Object> map, boolean create) {
        Intrinsics.checkNotNullParameter(tableName, "tableName");
        Intrinsics.checkNotNullParameter(map, "map");
        ConnectionResult connectionResult = openDatabase();
        return connectionResult != null ? connectionResult.executeStatement(this.application, tableName, recordId, map, create) : false;
    }
}
