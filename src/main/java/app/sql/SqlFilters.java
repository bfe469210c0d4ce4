/*
 * Static string helpers for id filters. buildInClause and inClause write IN lists. partition and
 * splitIntoBlocks cut id lists into blocks of at most a given size. joinIds and normalizeId shape
 * single ids or id lists. No state is kept.
 */
package app.sql;

import android.database.DatabaseUtils;

import de.garverex.android.feature.Feature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Builds the id filters and id lists used in the WHERE clauses of the feature store.
 */
public class SqlFilters {

    private SqlFilters() {
    }

    /** "col in (1,2)"; null for an empty or missing collection. */
    public static String buildInClause(String column, Collection<String> values) {
        return buildInClause(column, values, false);
    }

    /** "col in ('a','b')" when quoting (escaped as SQL literals); null for an empty collection. */
    public static String buildInClause(String column, Collection<String> values, boolean quote) {
        if (values == null || values.isEmpty()) {
            return null;
        }
        // Unquoted values go in verbatim, so they must already be valid SQL literals such as
        // numbers.
        StringBuilder sb = new StringBuilder(column).append(" in (");
        boolean first = true;
        for (String value : values) {
            sb.append(first ? "" : ",").append(quote ? DatabaseUtils.sqlEscapeString(value) : value);
            first = false;
        }
        return sb.append(")").toString();
    }

    /** " in (id1,id2)" of the feature ids. */
    public static String inClause(List<Feature> features) {
        // Unlike buildInClause, no column is prepended and ids are not quoted, and an empty list
        // gives " in ()" rather than null.
        StringBuilder sb = new StringBuilder(" in (");
        for (int i = 0; i < features.size(); i++) {
            sb.append(i > 0 ? "," : "").append(features.get(i).getID());
        }
        return sb.append(")").toString();
    }

    public static List<List<String>> partition(List<String> list, int size) {
        List<List<String>> blocks = new ArrayList<>();
        // Each block is a copy, not a subList view, so it stays valid if the source changes. For
        // example, 1200 ids with size 500 give blocks of 500, 500 and 200. An empty list gives no
        // blocks, and size must be positive for the loop to advance.
        for (int i = 0; i < list.size(); i += size) {
            blocks.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
        }
        return blocks;
    }

    /** Blocks of 500 ids; an empty list for null. */
    public static List<List<String>> splitIntoBlocks(List<String> list) {
        return list == null ? Collections.<List<String>>emptyList() : partition(list, 500);
    }

    /** Comma separated ids; null when there are none. */
    public static String joinIds(String[] ids) {
        if (ids == null || ids.length == 0) {
            return null;
        }
        return String.join(",", ids);
    }

    /** The part after the last "." ("tbl.42" gives "42"). */
    public static String normalizeId(String id) {
        // With no dot, lastIndexOf gives -1 and the whole id is returned. "a.b.7" gives "7", and a
        // trailing dot gives an empty string.
        return id == null ? null : id.substring(id.lastIndexOf('.') + 1);
    }
}
