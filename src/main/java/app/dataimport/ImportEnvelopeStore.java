/*
 * Persists the import area as an envelope in the default shared preferences under one fixed key,
 * using PrefsHelper to read, write and remove it.
 */
package app.dataimport;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.locationtech.jts.geom.Envelope;

import prefs.PrefsHelper;

public class ImportEnvelopeStore {
    public static Envelope getImportEnvelope(Context pContext)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(pContext);
        return readEnvelope(prefs);
    }



    private static Envelope readEnvelope(SharedPreferences prefs)
    {
      return  PrefsHelper.readEnvelope(prefs, "de.garverex.map.import.env");
    }

    public static void saveImportEnvelope(Context context, Envelope areaToImport)
    {
        // A null or empty envelope removes the stored key instead of writing anything.
        if (areaToImport == null || areaToImport.isNull())
        {
            clearImportEnvelope(context);
        }
        else
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            PrefsHelper.writeEnvelope(prefs, areaToImport, "de.garverex.map.import.env");
        }
    }

    public static boolean clearImportEnvelope(Context context)
    {
        // Returns PrefsHelper's result for removing the key.
        return PrefsHelper.removeKey(context, "de.garverex.map.import.env");
    }
}
