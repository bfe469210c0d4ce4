/*
 * Builds FeatureRequests from search models. buildRequest sets datastore keys, type and attribute
 * list, and createRequest adds a root search's input attributes. addCondition appends SQL-like
 * conditions to the filter, which fetchFeature applies on a copy to read one full feature. The
 * stored-search methods keep the last search's name and input values in the AttributeMap returned
 * for the app id. Every stored input key is also listed under one list key, so clearStoredSearch
 * can remove them all.
 */
package search;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.feature.FeatureIterator;
import app.feature2.ConnectionResult;
import app.feature2.FeatureRequest;
import app.util.AttributeMap;
import app.util.AttributeRegistry;
import app.util.ConnectionManager;
import de.garverex.android.feature.Feature;
import de.garverex.riwajump.model.search.RootSearchModel;
import de.garverex.riwajump.model.search.SearchInputModel;
import de.garverex.riwajump.model.search.SearchModel;
import de.garverex.riwajump.model.search.SubSearchModel;
import logging.Logger;

/**
 * Turns the project's searches into feature requests, adds the filled-in inputs as conditions,
 * reads a found feature and keeps the user's last search (per app id) for the next start.
 */
public final class SearchConverter {
    /** Placeholder entry of the search spinner (compared by identity). */
    public static final SearchModel NULL_MODEL = new SubSearchModel();

    private static final String STORED_SEARCH = "de.garverex.search.stored";
    /**
     * Prefix of the stored input keys: "text." + attribute for typed text, "pos." + attribute for
     * spinner positions, and "keys" for the list of keys written.
     */
    private static final String STORED_INPUT = "de.garverex.search.stored.input.";

    private SearchConverter() {
    }

    /**
     * Sets module key, structure key and sub index of the request from a datastore name
     * "module_structure[_sub]".
     */
    public static void applyDatastore(FeatureRequest request, String datastore) {
        if (datastore == null) {
            return;
        }
        // "12_3_1" sets module "12", structure "3" and sub index "1", while "12" sets only the
        // module; parts after the third are ignored.
        String[] keys = datastore.split("_");
        request.setModuleKey(keys[0]);
        if (keys.length > 1) {
            request.setStructureKey(keys[1]);
        }
        if (keys.length > 2) {
            request.setSubIndex(keys[2]);
        }
    }

    /**
     * The request of a root search: its datastore, type, attributes (with key, value, link and
     * input attributes) and no filter.
     */
    public static FeatureRequest createRequest(RootSearchModel search) {
        FeatureRequest request = buildRequest(search.getDatastore(), search);
        // Input attributes are added only to an explicit list; without model attributes,
        // buildRequest already asks for "*".
        if (search.getInput() != null && search.getAttributes() != null && search.getAttributes().length > 0) {
            // LinkedHashSet keeps the request's order and drops an input attribute that is already
            // listed.
            Set<String> attributes = new LinkedHashSet<>();
            for (String a : request.getAttributes()) {
                attributes.add(a);
            }
            for (SearchInputModel input : search.getInput()) {
                if (input.getAttribute() != null) {
                    attributes.add(input.getAttribute());
                }
            }
            request.setAttributes(attributes.toArray(new String[0]));
        }
        return request;
    }

    /**
     * The request of any search: datastore, type and attributes (model attributes plus key,
     * value and link attribute; "*" when the model names none).
     */
    public static FeatureRequest buildRequest(String datastore, SearchModel search) {
        FeatureRequest request = new FeatureRequest();
        applyDatastore(request, datastore);
        request.setTypeName(search.getDatatypeName());
        String[] modelAttributes = search.getAttributes();
        // Null or empty model attributes request every column.
        if (modelAttributes == null || modelAttributes.length == 0) {
            request.setAttributes(new String[]{"*"});
        } else {
            // The order is model attributes, then key, value and link attribute, each once. Model
            // {"name"} with key "id" and value "name" gives {"name", "id"}.
            Set<String> attributes = new LinkedHashSet<>();
            for (String a : modelAttributes) {
                attributes.add(a);
            }
            addIfSet(attributes, search.getKeyAttribute());
            addIfSet(attributes, search.getValueAttribute());
            addIfSet(attributes, search.getLinkAttribute());
            request.setAttributes(attributes.toArray(new String[0]));
        }
        // A fresh request starts with no filter, so the first addCondition sets it instead of
        // joining.
        request.setFilter(null);
        return request;
    }

    private static void addIfSet(Set<String> attributes, String attribute) {
        if (attribute != null && !attribute.isEmpty()) {
            attributes.add(attribute);
        }
    }

    /**
     * Adds "att like '%value%'" (text) or "att = value" to the request's filter, joined with
     * " and "; an empty value adds nothing.
     */
    public static void addCondition(Context context, String appId, FeatureRequest request, String datastore,
                                    String attribute, Object value, boolean text) {
        // Null, empty or blank values add no condition.
        if (value == null || value.toString().trim().isEmpty()) {
            return;
        }
        String condition;
        if (text) {
            // Text is trimmed and matched anywhere: "ab" adds "att like '%ab%'".
            condition = attribute + " like '%" + quote(value.toString().trim()) + "%'";
        } else if (value instanceof Number) {
            // A Number is written unquoted, as "id = 42"; other values are quoted untrimmed, as
            // "id = 'A7'".
            condition = attribute + " = " + value;
        } else {
            condition = attribute + " = '" + quote(value.toString()) + "'";
        }
        String filter = request.getFilter();
        // With filter "a = 1" and condition "b = 2", the result is "a = 1 and b = 2".
        request.setFilter(filter == null || filter.isEmpty() ? condition : filter + " and " + condition);
    }

    private static String quote(String value) {
        // Doubles each single quote so it stays inside the quoted literal: O'Brien becomes
        // O''Brien.
        return value.replace("'", "''");
    }

    /**
     * Reads the whole feature (all columns, geometry included) whose key attribute has the given
     * value (first match), or null.
     */
    public static Feature fetchFeature(Context context, String appId, FeatureRequest request, String keyAttribute, Object id) {
        // Works on a copy, so the caller's request keeps its attributes and filter.
        FeatureRequest copy = new FeatureRequest();
        copy.setModuleKey(request.getModuleKey());
        copy.setStructureKey(request.getStructureKey());
        copy.setSubIndex(request.getSubIndex());
        copy.setTypeName(request.getTypeName());
        // all columns: the list's attributes name no geometry, the map needs it
        copy.setAttributes(new String[] {"*"});
        // Keeps the list's filter, so the key condition is joined to it with and.
        copy.setFilter(request.getFilter());
        addCondition(context, appId, copy, null, keyAttribute, id, false);
        FeatureIterator it = null;
        try {
            ConnectionResult result = ConnectionManager.createResult(context, appId, -200, copy.getKey());
            it = result.getReader(context, copy);
            // Only the first match is returned; no match, a null reader or an error gives null.
            if (it != null && it.hasNext()) {
                return it.next();
            }
        } catch (Exception e) {
            Logger.error("search: could not read feature " + id + ": " + e.getMessage());
        } finally {
            // Runs after the returned feature has been read, so the iterator is closed on every
            // path.
            if (it != null) {
                it.close();
            }
        }
        return null;
    }

    /** A list search has sub searches. */
    public static boolean isListSearch(RootSearchModel search) {
        // Null or empty sub searches count as no list search.
        return search.getSubSearches() != null && !search.getSubSearches().isEmpty();
    }

    private static AttributeMap board(String appId) {
        // All stored search state goes through the map AttributeRegistry.getOrCreate returns for
        // the app id, so different app ids keep separate searches.
        return AttributeRegistry.getOrCreate(appId);
    }

    public static void storeSearch(String appId, RootSearchModel search) {
        board(appId).setAttribute(STORED_SEARCH, search.getName());
    }

    public static boolean isStoredSearch(String appId, RootSearchModel search) {
        Object name = board(appId).getAttribute(STORED_SEARCH);
        // Compared by name; when nothing is stored the result is false.
        return name != null && name.equals(search.getName());
    }

    @SuppressWarnings("unchecked")
    public static void clearStoredSearch(String appId) {
        AttributeMap map = board(appId);
        map.remove(STORED_SEARCH);
        // The key list is read before it is removed, so every stored input value is removed with
        // it.
        List<String> keys = (List<String>) map.getAttribute(STORED_INPUT + "keys");
        if (keys != null) {
            for (String key : keys) {
                map.remove(key);
            }
        }
        map.remove(STORED_INPUT + "keys");
    }

    @SuppressWarnings("unchecked")
    private static void rememberKey(AttributeMap map, String key) {
        // The list is stored once on first use, and later keys go into the instance getAttribute
        // returns; a key already listed is not added again.
        List<String> keys = (List<String>) map.getAttribute(STORED_INPUT + "keys");
        if (keys == null) {
            keys = new ArrayList<>();
            map.setAttribute(STORED_INPUT + "keys", keys);
        }
        if (!keys.contains(key)) {
            keys.add(key);
        }
    }

    public static void storeInput(String appId, String attribute, String text) {
        AttributeMap map = board(appId);
        // Text and position use separate keys, so one attribute can hold both.
        String key = STORED_INPUT + "text." + attribute;
        map.setAttribute(key, text);
        rememberKey(map, key);
    }

    public static void storeInput(String appId, String attribute, int position) {
        AttributeMap map = board(appId);
        String key = STORED_INPUT + "pos." + attribute;
        map.setAttribute(key, position);
        rememberKey(map, key);
    }

    public static String getStoredText(String appId, String attribute) {
        Object text = board(appId).getAttribute(STORED_INPUT + "text." + attribute);
        // null when getAttribute finds nothing for the attribute.
        return text != null ? text.toString() : null;
    }

    /** The stored spinner position of the input, -1 when none is stored. */
    public static int getStoredPosition(String appId, String attribute) {
        Object position = board(appId).getAttribute(STORED_INPUT + "pos." + attribute);
        // A stored value of another type also gives -1.
        return position instanceof Integer ? (Integer) position : -1;
    }
}
