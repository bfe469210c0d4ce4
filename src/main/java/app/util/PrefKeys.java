/*
 * Builds preference keys that tie a value to a file, and stores long values in shared preferences.
 */
package app.util;

import android.content.SharedPreferences;

public final class PrefKeys {

    public static final PrefKeys INSTANCE = new PrefKeys();

    private PrefKeys() {
    }

    /**
     * Internal and external files get separate namespaces. For example, prefix 3 and "a.txt" give
     * "de.garverex.crc.ext.3_a.txt" when external and "de.garverex.crc.3_a.txt" otherwise.
     */
    public static final String keyFor(final int prefix, final String fileName, final boolean external) {
        return external ? "de.garverex.crc.ext." + prefix + "_" + fileName : "de.garverex.crc." + prefix + "_" + fileName;
    }

    public static final void putLongPref(final SharedPreferences prefs, final String key, final long value) {
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(key, value);
        // apply writes asynchronously: the value is visible through prefs at once but reaches disk
        // later.
        edit.apply();
    }


}
