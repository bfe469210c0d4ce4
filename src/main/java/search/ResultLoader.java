/*
 * Loads search results off the main thread. It opens a reader for the request through
 * ConnectionManager, turns each feature into a ResultItem keyed by the search's key attribute and
 * titled by title(), then sorts the items by title. The sorted list is kept in results, so a later
 * onStartLoading hands the same list out again instead of querying a second time.
 */
package search;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.locationtech.jts.geom.Geometry;

import app.feature.FeatureIterator;
import app.feature2.ConnectionResult;
import app.feature2.FeatureRequest;
import app.util.ConnectionManager;
import de.garverex.android.feature.Feature;
import de.garverex.riwajump.model.search.RootSearchModel;
import logging.Logger;

/**
 * Reads the results of a search: one item per feature (key attribute, titled by the value
 * attribute or all attributes), sorted by title, numerically when the search says so.
 */
public class ResultLoader extends AsyncTaskLoader<List<ResultItem<?, ?>>> {
    private final String appId;
    private final RootSearchModel search;
    private final FeatureRequest request;
    private List<ResultItem<?, ?>> results;

    public ResultLoader(Context context, String appId, RootSearchModel search, FeatureRequest request) {
        super(context);
        this.appId = appId;
        this.search = search;
        this.request = request;
    }

    @Override
    protected void onStartLoading() {
        // A list from an earlier load is delivered as it is; loadInBackground runs only while no
        // list has been loaded yet.
        if (results != null) {
            deliverResult(results);
        } else {
            forceLoad();
        }
    }

    @Override
    public List<ResultItem<?, ?>> loadInBackground() {
        List<ResultItem<Object, String>> items = new ArrayList<>();
        FeatureIterator it = null;
        try {
            ConnectionResult result = ConnectionManager.createResult(getContext(), appId, -200, request.getKey());
            it = result.getReader(getContext(), request);
            while (it != null && it.hasNext()) {
                Feature f = it.next();
                items.add(new ResultItem<>(f.getAttribute(search.getKeyAttribute()), title(f), search));
            }
        } catch (Exception e) {
            // A failing query or read is only logged: the items read before the failure are still
            // sorted and returned, so the caller gets a short or empty list rather than an error.
            Logger.error("search: " + search.getName() + " failed: " + e.getMessage());
        } finally {
            // Closed in every case, also when the loop stops on an exception.
            if (it != null) {
                it.close();
            }
        }
        if (search.isOrderNumeric()) {
            // Titles that do not parse get Double.MAX_VALUE from number() and so sort after every
            // numeric one.
            Collections.sort(items, (a, b) -> Double.compare(number(a.getTitle()), number(b.getTitle())));
        } else {
            Collections.sort(items, (a, b) -> a.getTitle().toString().compareToIgnoreCase(b.getTitle().toString()));
        }
        results = new ArrayList<>(items);
        return results;
    }

    private String title(Feature f) {
        String valueAttribute = search.getValueAttribute();
        // A blank value attribute counts as missing; a feature whose value is null gets an empty
        // title.
        if (valueAttribute != null && !valueAttribute.isEmpty()) {
            Object value = f.getAttribute(valueAttribute);
            return value != null ? value.toString() : "";
        }
        StringBuilder sb = new StringBuilder();
        List<String> attributes = Arrays.asList(request.getAttributes());
        // the wildcard names no column: the feature's own columns, without its geometry and the store's "_" columns
        boolean all = attributes.contains("*");
        // Example: with "*" and columns nr, name and geom, street 1 gives "1 Hauptstraße", because
        // geom holds a Geometry and is skipped and the other values are joined by single spaces.
        // Null values are skipped whether or not "*" is used.
        for (String attribute : all ? f.getFeatureType().getNames() : attributes) {
            Object value = f.getAttribute(attribute);
            if (value != null && !(all && (value instanceof Geometry || attribute.startsWith("_")))) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(value);
            }
        }
        return sb.toString();
    }

    private static double number(CharSequence text) {
        try {
            // A decimal comma is accepted, so " 1,5 " becomes 1.5.
            return Double.parseDouble(text.toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return Double.MAX_VALUE;
        }
    }
}
