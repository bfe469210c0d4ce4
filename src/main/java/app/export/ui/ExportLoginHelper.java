/*
 * Obtains a session client for the export tasks through the shared connection manager, and can
 * show a progress message first.
 */
package app.export.ui;


import de.garverex.android.map.R;
import app.config.AppConstants;
import app.net.status.SessionClient;
import app.ui2.UiHelper;
import app.util.ConnectionManager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;
/**
 * Logs in to the server. After a successful login, a preference flag records that
 * a login has succeeded before.
 */
public class ExportLoginHelper {

    private final AppConstants settings;

    public ExportLoginHelper(AppConstants settings) {
        this.settings = settings;
    }

    public SessionClient login(Context context, ProgressDialog progressDialog) {
        if (progressDialog != null) {
            UiHelper.setProgressMessageRes(R.string.loginProgressMessage, context, progressDialog);
        }
        // A null result counts as a failed login and leaves the preference untouched; the offset
        // from settings is passed through to getOrLogin unchanged.
        SessionClient result = ConnectionManager.getInstance().getOrLogin(context, this.settings.getOffset());
        if (result != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The flag is written only the first time; later successful logins find it already
            // true and skip the write, which apply stores asynchronously.
            if (!sharedPreferences.getBoolean("de.garverex.applib.loggedinbefore", false)) {
                sharedPreferences.edit().putBoolean("de.garverex.applib.loggedinbefore", true).apply();
            }
        }
        return result;
    }
}
