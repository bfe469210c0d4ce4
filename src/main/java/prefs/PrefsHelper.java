/*
 * Saves a JTS Envelope under a preference key as one semicolon-joined string and parses it back,
 * and removes a key from the default preferences.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.locationtech.jts.geom.Envelope;

/**
 * Stores an envelope in the preferences as one string "minX;minY;maxX;maxY".
 */
public final class PrefsHelper {

    private PrefsHelper() {
    }

    public static Envelope readEnvelope(SharedPreferences prefs, String key) {
        String value = prefs.getString(key, null);
        if (value == null) {
            return null;
        }
        // split drops trailing empty strings, so "1;2;3;" has three parts and reads as null like
        // any other count but four; a non-numeric part throws NumberFormatException.
        String[] parts = value.split(";");
        if (parts.length != 4) {
            return null;
        }
        // Envelope takes (x1, x2, y1, y2), so the stored order minX;minY;maxX;maxY is passed as
        // parts 0, 2, 1 and 3.
        return new Envelope(Double.parseDouble(parts[0]), Double.parseDouble(parts[2]),
                Double.parseDouble(parts[1]), Double.parseDouble(parts[3]));
    }

    public static void writeEnvelope(SharedPreferences prefs, Envelope envelope, String key) {
        String value = envelope.getMinX() + ";" + envelope.getMinY() + ";" + envelope.getMaxX() + ";" + envelope.getMaxY();
        // apply writes asynchronously, while removeKey uses commit and returns whether the write
        // succeeded.
        prefs.edit().putString(key, value).apply();
    }

    public static boolean removeKey(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).commit();
    }
}
