/*
 * Static helpers shared by the store subclasses: countRows and queryItems read through
 * FeatureProvider, and isLinked and isReadOnly both test the same "_extid" attribute.
 */
package app.database;

import app.config.AppConstants;
import app.feature.FeatureIterator;
import app.feature2.FeatureProvider;
import app.spinner.ActiveFeatureLoader;
import app.spinner.SpinnerItem;

import android.content.Context;

import de.garverex.android.feature.Feature;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the local stores (survey data, geonotes): counts and picklists read through the
 * feature store, and the sync state of single features.
 */
public abstract class DatabaseAccess {

    /** Rows of the table matching where (all rows for null); 0 when the table does not exist. */
    protected static long countRows(Context context, FeatureProvider provider, String table, String where) {
        // Checked first so a missing table gives 0 without being queried.
        if (!provider.tableExists(context, table)) {
            return 0;
        }
        // A null filter counts every row; e.g. where "active = 1" counts only the matching rows.
        return where == null ? provider.countFeatures(context, table) : provider.countFilteredFeatures(context, table, where);
    }

    /** The rows of a picklist table (value, active) as spinner items. */
    public static List<SpinnerItem> queryItems(AppConstants store, Context context, String table, String where, String orderBy) {
        // Always the "map.0" provider, keyed by the store's cache key, so the table is read from
        // that store.
        FeatureIterator it = new FeatureProvider("map.0", store.getCacheKey())
                .queryFeatures(context, table, new String[]{"value", "active"}, where, orderBy);
        List<SpinnerItem> items = new ArrayList<>();
        try {
            while (it.hasNext()) {
                Feature f = it.next();
                // The feature id is parsed as an int, so a non-numeric id throws
                // NumberFormatException.
                items.add(new SpinnerItem(Integer.valueOf(f.getID()), f.getString("value"), ActiveFeatureLoader.isActive(f)));
            }
        } finally {
            it.close();
        }
        return items;
    }

    /** Known to the server (_extid set). */
    public static boolean isLinked(Feature feature) {
        return feature.getAttribute("_extid") != null;
    }

    /** Known to the server (_extid set): kept when local rows are deleted. */
    public static boolean isReadOnly(Feature feature) {
        return feature.getAttribute("_extid") != null;
    }
}
