/*
 * Stores the module map mode from a login config map in the default shared preferences and reads
 * it back through one shared instance that has no state of its own. getMapFilename returns null
 * until save has stored a mode, and indexOfMode maps a mode text to its place in the fixed mode
 * list.
 */
package app.mode;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

/**
 * The user's module map mode as the server reports it at login ("usr_module_map_mode"): "single"
 * loads one map file per module, "locations" one per location the server lists.
 */
public final class ModuleMapMode {

	public static final ModuleMapMode INSTANCE = new ModuleMapMode();

	private static final String PREF_KEY = "de.garverex.pref.conn.module_map_mode";
	private static final String[] MODES = {"single", "locations"};

	private ModuleMapMode() {
	}

	/** Keeps the map's "usr_module_map_mode" in the preferences, removes it when null. */
	public boolean save(Context context, Map<String, Object> config) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		Object mode = config.get("usr_module_map_mode");
		if (mode == null) {
			editor.remove(PREF_KEY);
		} else {
			editor.putString(PREF_KEY, String.valueOf(mode));
		}
		// apply writes to disk in the background, but a read of the same preferences right after
		// already sees the new value.
		editor.apply();
		return true;
	}

	/** The saved mode, null when none was saved. */
	public String getMapFilename(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_KEY, null);
	}

	/** Index of the mode in {"single", "locations"}, -1 when unknown. */
	public int indexOfMode(String mode) {
		for (int i = 0; i < MODES.length; i++) {
			// Calling equals on the constant keeps a null mode from throwing: indexOfMode(null)
			// gives -1, and "locations" gives 1.
			if (MODES[i].equals(mode)) {
				return i;
			}
		}
		return -1;
	}
}
