/*
 * Holds one found row as key, title and the search model it came from, plus a flag for whether its
 * sub rows are expanded. loadItems runs every sub search of the root search, filtered by this
 * item's key, and returns their rows as new items. equals and hashCode let items from a later load
 * match those already in the list. The expansion flag takes no part in equality, so toggling it
 * never changes an item's hash.
 */
package search;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import app.feature.FeatureIterator;
import app.feature2.ConnectionResult;
import app.feature2.FeatureRequest;
import app.util.ConnectionManager;
import de.garverex.android.feature.Feature;
import de.garverex.riwajump.model.search.RootSearchModel;
import de.garverex.riwajump.model.search.SearchModel;
import logging.Logger;

/**
 * One entry of the result list: the key value of the found feature, its title and the search it
 * came from.
 */
public class ResultItem<K, V extends CharSequence> implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Key value of the found feature; loadItems uses it as the value of each sub search's link
     * condition.
     */
    private final K data;
    private final V title;
    private final SearchModel searchModel;
    private boolean inResults = false;

    public ResultItem(K data, V title, SearchModel searchModel) {
        this.data = data;
        this.title = title;
        this.searchModel = searchModel;
    }

    public K getData() {
        return data;
    }

    public CharSequence getTitle() {
        return title;
    }

    public SearchModel getSearchModel() {
        return searchModel;
    }

    /** True while the sub items of this item are shown below it. */
    public Boolean isInResults() {
        return inResults;
    }

    public void setInResults(boolean inResults) {
        this.inResults = inResults;
    }

    /**
     * The items of every sub search of this item's root search whose link attribute equals this
     * item's key, titled by the sub search's value attribute.
     */
    public List<ResultItem<?, ?>> loadItems(Context context, String appId) {
        List<ResultItem<?, ?>> items = new ArrayList<>();
        // A root item uses its own model; any other item uses the model its getRootSearchModel
        // returns.
        RootSearchModel root = searchModel instanceof RootSearchModel ? (RootSearchModel) searchModel : searchModel.getRootSearchModel();
        // No root, or no sub searches, gives an empty list.
        if (root == null || root.getSubSearches() == null) {
            return items;
        }
        for (SearchModel sub : root.getSubSearches()) {
            FeatureRequest request = SearchConverter.buildRequest(root.getDatastore(), sub);
            // The key is matched with =, unquoted for numbers and quoted otherwise; a null or
            // blank key adds no condition, so that sub search is read without a link filter.
            SearchConverter.addCondition(context, appId, request, root.getDatastore(), sub.getLinkAttribute(), data, false);
            List<ResultItem<Object, String>> subItems = new ArrayList<>();
            FeatureIterator it = null;
            try {
                ConnectionResult result = ConnectionManager.createResult(context, appId, -200, request.getKey());
                it = result.getReader(context, request);
                while (it != null && it.hasNext()) {
                    Feature f = it.next();
                    Object value = f.getAttribute(sub.getValueAttribute());
                    // Sub items carry the sub search as their model, which equals tells apart from
                    // root rows by identity.
                    subItems.add(new ResultItem<>(f.getAttribute(sub.getKeyAttribute()), value != null ? value.toString() : "", sub));
                }
            } catch (Exception e) {
                Logger.error("search: sub search " + sub.getName() + " failed: " + e.getMessage());
            } finally {
                if (it != null) {
                    it.close();
                }
            }
            // Each sub search's rows are sorted on their own and appended in sub search order, so
            // the groups never mix.
            Collections.sort(subItems, (a, b) -> a.getTitle().toString().compareToIgnoreCase(b.getTitle().toString()));
            items.addAll(subItems);
        }
        return items;
    }

    /** Items loaded again for the same row are equal, so a collapse finds the inserted ones. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ResultItem)) {
            return false;
        }
        ResultItem<?, ?> other = (ResultItem<?, ?>) o;
        // The model is compared by identity, key and title by value.
        return searchModel == other.searchModel && Objects.equals(data, other.data)
                && Objects.equals(toString(), other.toString());
    }

    @Override
    public int hashCode() {
        // Leaves out the model; equal items still share key and title, so they still hash alike.
        return Objects.hash(data, toString());
    }

    @Override
    public String toString() {
        return title != null ? title.toString() : "";
    }
}
