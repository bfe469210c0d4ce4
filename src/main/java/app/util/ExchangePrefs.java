/*
 * Reads and writes connection ids, user names and exchange timestamps in the app's default
 * SharedPreferences. Per-project keys are composed by buildPrefKey, which the private time-key
 * helpers and connectionUuidKey share so that readers and writers of one value agree on the key.
 * The mark methods store epoch milliseconds and the getters read -1 when nothing was marked.
 * Getters that guard against a null preferences object return -1 or null instead.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

import de.garverex.android.map.R;

public class ExchangePrefs {

	/**
	 * The package name goes before every part, not only the first. With a null package, ("a", "b")
	 * gives "de.garverex.pref.a.b".
	 */
	public static String buildPrefKey(String packageName, String... keyParts) {
		// A null package becomes "." so the parts are dot-separated; a non-null package is
		// inserted verbatim, so "x" with ("a") gives "de.garverex.prefxa".
		if (packageName == null) {
			packageName = "."; //$NON-NLS-1$
		}
		StringBuilder builder = new StringBuilder("de.garverex.pref"); //$NON-NLS-1$
		for (String part : keyParts) {
			builder.append(packageName).append(part);
		}
		return builder.toString();
	}

	/**
	 * For anocid "p1" and namespace "n" the key is
	 * "de.garverex.pref.p1.de.garverex.exchange.exporttime.n".
	 */
	private static String exportTimeKey(String anocid, String namespace) {
		// A null namespace becomes "" so the key is still deterministic, but it then ends with a bare
		// ".".
		if (namespace == null) {
			namespace = ""; //$NON-NLS-1$
		}
		return ExchangePrefs.buildPrefKey(null,
				anocid, "de.garverex.exchange.exporttime", namespace); //$NON-NLS-1$
	}

	/**
	 * Same layout with the import marker, so export and import times of one project and namespace
	 * never share a key.
	 */
	private static String importTimeKey(String anocid, String namespace) {
		if (namespace == null) {
			namespace = ""; //$NON-NLS-1$
		}
		return ExchangePrefs.buildPrefKey(null,
				anocid, "de.garverex.exchange.importtime", namespace); //$NON-NLS-1$
	}

	@Deprecated
	public static int getAdminId(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs == null) {
			return -1;
		}
		// Returns 0 when nothing was stored, distinct from -1 for a missing preferences object.
		return prefs.getInt("de.garverex.pref.conn.adminid", 0); //$NON-NLS-1$
	}

	@Deprecated
	public static int getConnectionId(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs == null) {
			return -1;
		}
		return prefs.getInt("de.garverex.pref.conn.connection_id", 0); //$NON-NLS-1$
	}

	/**
	 * Returns null when neither the project-scoped nor the global UUID is set.
	 */
	public static String getConnectionUuid(Context context, String anocid) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs == null) {
			return null;
		}
		// project specific connection uuid
		String connectionUuid = prefs.getString(connectionUuidKey(anocid), null);
		if (connectionUuid != null) {
			return connectionUuid;
		}
		// global connection uuid
		connectionUuid = prefs.getString("de.garverex.pref.conn.connection_uuid", null); //$NON-NLS-1$
		return connectionUuid;
	}

	/**
	 * The whole literal follows the prefix, so for "p1" the key is
	 * "de.garverex.pref.de.garverex.pref.conn.connection_uuid.p1"; a null anocid appends the text
	 * "null".
	 */
	public static String connectionUuidKey(String anocid) {
		return ExchangePrefs.buildPrefKey(null,
				"de.garverex.pref.conn.connection_uuid", anocid); //$NON-NLS-1$
	}

	/**
	 * baseUuid selects the connection UUID, and the result is the composed key
	 * "de.garverex.pref.export_error.<uuid>.<anocid>" itself; no preference is read. Without a
	 * UUID it returns "".
	 */
	public static String getExportError(Context context, String anocid, String baseUuid) {
		String uuid = ExchangePrefs.getConnectionUuid(context, baseUuid);
		if (uuid != null) {
			return ExchangePrefs.buildPrefKey(null, "export_error", uuid, anocid); //$NON-NLS-1$
		}
		return ""; //$NON-NLS-1$
	}

	public static Long getExportTime(Context context, String anocid, String namespace) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getLong(exportTimeKey(anocid, namespace), -1l);
	}

	public static String getDefaultServerName(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs == null) {
			return null;
		}
		// Key and fallback both come from string resources.
		return prefs.getString(context.getString(R.string.pref_server_name_key),
				context.getString(R.string.pref_server_name_default));
	}

	public static Long getImportTime(Context context, String anocid, String namespace) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getLong(importTimeKey(anocid, namespace), -1l);
	}

	public static String getLastSubUsername(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString("de.garverex.import.last.sub_usrn", ""); //$NON-NLS-1$//$NON-NLS-2$
	}

	public static String getLastUsername(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString("de.garverex.import.last.usrn", ""); //$NON-NLS-1$//$NON-NLS-2$
	}

	public static void clearImportTime(Context context, String anocid, String namespace) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String key = importTimeKey(anocid, namespace);
		// apply() updates the in-memory preferences at once and persists in the background, so a
		// following getImportTime already returns -1.
		prefs.edit().remove(key).apply();
	}

	/**
	 * The namespace goes into the export key, so callers must pass the same value that
	 * getExportTime receives.
	 */
	public static void markExportTime(Context context, String anocid, String namespace) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String key = exportTimeKey(anocid, namespace);
		prefs.edit().putLong(key, new Date().getTime()).apply();
	}

	public static void markImportTime(Context context, String anocid, String namespace) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String key = importTimeKey(anocid, namespace);
		prefs.edit().putLong(key, new Date().getTime()).apply();
	}
}
