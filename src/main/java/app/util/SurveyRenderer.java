package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.config.AppConstants;

/**
 * Resolves database table namespaces and stores their configurations.
 *
 */
public class SurveyRenderer {

    /**
     * Cache keyed by configuration key, shared across threads. Entries are filled lazily from
     * SharedPreferences or set directly by putConfig.
     */
    private static final Map<String, NamespaceConfig> namespaceCache = new ConcurrentHashMap<String, NamespaceConfig>(4);

    /**
     * DB namespace configuration.
     */
    public static class NamespaceConfig {
        private String prefix;
        private String[] tables;
        private String owner;

        public NamespaceConfig(final String prefix, final String[] tables) {
            this(prefix, tables, null);
        }

        /**
         * The namespace argument is stored as the owner. A null owner makes the config apply to
         * every namespace in resolveNamespace.
         */
        public NamespaceConfig(final String prefix, final String[] tables, final String namespace) {
            this.prefix = prefix;
            this.tables = tables;
            this.owner = namespace;
        }

        static String[] tablesOf(NamespaceConfig config) {
            return config.getTables();
        }

        static String ownerOf(NamespaceConfig config) {
            return config.getOwner();
        }

        private String[] getTables() {
            return tables;
        }

        private String getOwner() {
            return owner;
        }

        public String getPrefix() {
            return prefix;
        }
    }

    private static String[] setToArray(final Set<String> set) {
        if (set == null) {
            return null;
        }
        return set.toArray(new String[set.size()]);
    }

    private static Set<String> arrayToSet(final String[] arr) {
        if (arr == null) {
            return null;
        }
        Set<String> result = new HashSet<String>(arr.length);
        for (String value : arr) {
            result.add(value);
        }
        return result;
    }

    /**
     * Returns the namespace for the given survey.
     *
     * @param survey  the survey
     * @return        the namespace
     */
    public static String namespaceOf(AppConstants survey) {
        // With group "a" and index 3 this gives "ns" + "a" + "3" = "nsa3". For "map.0" the group
        // is left out, giving "ns3".
        StringBuilder result = new StringBuilder("ns");

        // for "map.0" only the index is used as namespace
        if ("map.0".equals(survey.getTileName())) {
            result.append(survey.getCacheKey());
        } else {
            result.append(survey.getSurveyKey()).append(survey.getCacheKey());
        }

        return result.toString();
    }

    /**
     * Creates the fully qualified name for a database table having the given namespace.
     * If {@code prefixOrNameSpace} is already fully qualified, nothing happens.
     * Names are converted to lower case.
     *
     * @param owner             key of the namespace configuration
     * @param table             the namespace
     * @param prefixOrNameSpace the table name, plain or fully qualified
     * @return                  the fully qualified table name
     */
    public static String qualifiedName(Context ctx, final String owner, final String table, String prefixOrNameSpace) {
        // The name is lower-cased before resolving, so the startsWith check and the returned name
        // are always lower case.
        prefixOrNameSpace = prefixOrNameSpace.toLowerCase();
        String namespace = resolveNamespace(ctx, owner, table.toLowerCase(), prefixOrNameSpace);
        // If the name already carries the prefix, it is returned unchanged instead of being
        // prefixed twice.
        if (prefixOrNameSpace.startsWith(namespace)) {
            // already fully qualified
            return prefixOrNameSpace;
        }
        return namespace + prefixOrNameSpace;
    }

    private static String namespaceKey(final String table) {
        return "de.garverex.tables.extranamespace" + table;
    }

    /**
     * Resolves the namespace prefix for the given table.
     *
     * @param table              key of the namespace configuration
     * @param namespace          the namespace
     * @param prefixOrNameSpace  the table name, plain or fully qualified
     * @return                   namespace prefix
     */
    private static String resolveNamespace(final Context ctx, final String table, final String namespace, final String prefixOrNameSpace) {
        // A missing cache entry is loaded from SharedPreferences only when a stored prefix exists.
        // The owner is taken from the value putConfig stored under namespaceKey.
        NamespaceConfig config = namespaceCache.get(table);

        if (config == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            String prefix = prefs.getString(prefixKey(table), null);
            if (prefix != null) {
                String[] tables = setToArray(prefs.getStringSet(tablesKey(table), null));
                config = new NamespaceConfig(prefix, tables, prefs.getString(namespaceKey(table), null));
                namespaceCache.put(table, config);
            }
        }

        // Configs without a table list always fall through to the default prefix.
        if (config != null && NamespaceConfig.tablesOf(config) != null) {
            // With prefix "x" and namespace "a1" this gives "nsxa1_".
            String result = "ns" + config.getPrefix() + namespace + "_";

            // A table matches whether it is given plain or fully qualified, and whether the stored
            // entry is plain or qualified.
            if (NamespaceConfig.ownerOf(config) == null || NamespaceConfig.ownerOf(config).equals(namespace)) {
                for (String table1 : NamespaceConfig.tablesOf(config)) {
                    if (table1.equalsIgnoreCase(prefixOrNameSpace)
                            || table1.equalsIgnoreCase(result + prefixOrNameSpace)
                            || (result + table1).equalsIgnoreCase(prefixOrNameSpace)) {
                        return result;
                    }
                }
            }
        }

        // default
        return "ns" + namespace + "_";
    }

    private static String prefixKey(final String table) {
        return "de.garverex.tables.extraprefix" + table;
    }

    /**
     * Creates the name for a DB index on the given column in the given table.
     *
     * @param table   base table
     * @param column  column to create index on
     * @return        index name
     */
    public static String indexName(String table, String column) {
        return "idx_" + table + "_" + column;
    }

    /**
     * Cuts the name space.
     *
     * @param prefixOrNameSpace  key of the namespace configuration
     * @param table              the namespace
     * @param name               fully qualified table name
     * @return                   inner table name
     */
    public static String stripNamespace(Context ctx, String prefixOrNameSpace, String table, String name) {
        String prefix = resolveNamespace(ctx, prefixOrNameSpace, table, name);
        // The name must carry exactly the prefix that resolveNamespace picks. A name with the
        // default prefix is rejected when the extra prefix applies, and the other way round.
        if (!name.startsWith(prefix)) {
            throw new IllegalArgumentException("Given namespace and tablename do not fit together: "
                    + table + ", "
                    + name);
        }

        return name.substring(prefix.length());
    }

    private static String tablesKey(String table) {
        return "de.garverex.tables.extratables" + table;
    }

    /**
     * Checks if the given table is actually used within the given namespace.
     * @param user       key of the namespace configuration
     * @param namespace  the namespace
     * @param table      the table name
     * @return           whether the cached configuration lists the table for the namespace
     */
    public static boolean containsTable(String user, String namespace, String table) {
        if(user == null || namespace == null || table == null) {
            return false;
        }

        NamespaceConfig config = namespaceCache.get(user);
        // Only the in-memory cache is checked, never SharedPreferences. A config that
        // resolveNamespace has not loaded yet reports false here.
        if(config != null && null != NamespaceConfig.tablesOf(config)
                && (NamespaceConfig.ownerOf(config) == null || namespace.equals(NamespaceConfig.ownerOf(config)))) {
            for(String t : NamespaceConfig.tablesOf(config)) {
                if(t.equalsIgnoreCase(table)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Adds the namespace configuration for the given table. In case of {@code null} argument, it removes
     * the namespace config for the given table.
     *
     * @param table  key of the namespace configuration
     * @param config the namespace configuration
     */
    public static void putConfig(Context ctx, final String table, NamespaceConfig config) {
        // The cache and the stored preferences are updated together, so later lookups through
        // either agree. Removing a config clears all three stored keys.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();

        if (config != null) {
            namespaceCache.put(table, config);
            editor.putString(prefixKey(table), config.getPrefix());
            editor.putStringSet(tablesKey(table), arrayToSet(NamespaceConfig.tablesOf(config)));
            editor.putString(namespaceKey(table), NamespaceConfig.ownerOf(config));
        } else {
            namespaceCache.remove(table);
            editor.remove(prefixKey(table));
            editor.remove(tablesKey(table));
            editor.remove(namespaceKey(table));
        }

        // apply writes asynchronously. The cache already holds the new value, so lookups in the
        // same process see it straight away.
        editor.apply();
    }
}
