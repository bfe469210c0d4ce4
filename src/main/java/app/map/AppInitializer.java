package app.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.render.ObrovexLayer;
import app.render.ScaleUtils;
import app.render.SurveyRenderer;
import app.util.ConnectionManager;
import de.garverex.android.map.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
  * AppInitializer initializes map books once and keeps their intent names
  *
  */
public class AppInitializer {

    /**
     * map contains a list of all maps that are already initiailzed.
     */
    private static Map<String, Boolean> loadedMaps = new HashMap<String, Boolean>();

    /**
     * map names of currently loaded maps (for finding matching intents)
     */
    private static Map<String, String> mapNames = new HashMap<String, String>();

    /**
     * gets the name (intent.action) of the given mapbook id
     *
     * @param mapBookId map book id to return the name for
     * @return name (intent.action) of that map or null if unknown
     */
    public static String getMapName(final String mapBookId) {
        return mapNames.get(mapBookId);
    }

    /**
     * loads the default map book ("map.0")
     *
     * @param context context to store loading status for
     */
    public static void loadDefaultMap(final Context context) {
        loadMap(context, "map.0", null, null);
    }

    /**
     * loads an arbitrary map book if not loaded yet
     *
     * @param context context to store loading status for
     * @param mapBookId ID of map book to load
     * @param name name of the map intent (null for default)
     * @param connectionMode mode to set for connection manager
     */
    public static void loadMap(final Context context,
            final String mapBookId, final String name,
            final ConnectionManager.ConnectionMode connectionMode) {

        // Density and menu visibility are set up only the first time a map book id is seen; later
        // calls for the same id skip them.
        if (!isLoaded(mapBookId)) {
        	ScaleUtils.loadDensity(context);
        	updateMenuVisibility(context);
            loadedMaps.put(mapBookId, true);
        }
        // The name is stored on every call, even for an already loaded map, so a later call with a
        // null name (as loadDefaultMap makes) clears the stored name.
        mapNames.put(mapBookId, name);
        // update connection manager, if requested
        if (connectionMode != null) {
            // The mode is applied on every call that passes one, not only on the first load.
            ConnectionManager.setMode(context, mapBookId, connectionMode);
        }
    }

    /**
     * returns true if the given map book has been loaded yet
     */
    private static boolean isLoaded(final String mapBookId) {
        final Boolean loaded = loadedMaps.get(mapBookId);
        // An id that is not in the map counts as not loaded; the null check keeps the unboxing
        // from failing.
        return loaded != null && loaded;
    }

    /**
     * sets visibility of the WMS layer and the surveys (import) to true or false, according to
     * preferences
     */
    private static void updateMenuVisibility(final Context context) {
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // When the preference has never been set, the WMS layer menu item is shown.
        final boolean show = sharedPrefs.getBoolean(context.getString(R.string.wms_show), true);
        ObrovexLayer.getInstance(context).getModel().setVisible(show);
        // The survey menu item is visible whenever the key exists at all, even if the stored set
        // is empty.
        final Set<String> lastSurveys = sharedPrefs.getStringSet("de.garverex.import.last", null);
        SurveyRenderer.getInstance(context).getModel().setVisible(lastSurveys != null);
    }
}
