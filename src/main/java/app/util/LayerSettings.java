/*
 * Reads one boolean from the default SharedPreferences, keyed by the string resource wms_show.
 * Every call fetches the preferences again, so a change takes effect on the next call.
 */
package app.util;

import android.content.Context;
import android.preference.PreferenceManager;

import de.garverex.android.map.R;

/**
 * Layer settings read from the default preferences.
 */
public final class LayerSettings {

    private LayerSettings() {
    }

    /**
     * Whether WMS layers are shown; the same preference shows or hides the WMS layer menu item.
     * Never set means shown.
     */
    public static boolean isWmsEnabled(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.wms_show), true);
    }
}
