/*
 * Static checks run when a start screen opens. getAppId reads the app id extra and falls back to a
 * default. checkLogin and hasPermission return true when a connection is configured; otherwise
 * they show the login dialog and return false, so the caller stops.
 */
package app.renbenor;

import android.app.Activity;
import android.content.Intent;

import app.util.ConnectionManager;

import de.garverex.android.map.ui.LoginDialogFragment;

/**
 * Start-up checks of the start screens: the app id of the starting intent and whether login data
 * is stored. Without login data the login dialog is shown; the host's LoginListener then replays
 * the pending action.
 */
public final class LoginPermissions {

    public static final String EXTRA_APP_ID = "de.garverex.intent.extra.appid";

    private LoginPermissions() {
    }

    public static String getAppId(Intent intent) {
        String appId = intent == null ? null : intent.getStringExtra(EXTRA_APP_ID);
        // A null intent and a missing extra both give "map.0".
        return appId == null ? "map.0" : appId;
    }

    public static boolean checkLogin(int loginCall, Activity activity) {
        if (ConnectionManager.isConfigured(activity)) {
            return true;
        }
        new LoginDialogFragment().show(activity.getFragmentManager(), "de.garverex.login");
        return false;
    }

    /**
     * id: 4 import, 5 geonotes, 6 survey. Module rights are checked by the screens themselves.
     */
    public static boolean hasPermission(int id, Activity activity) {
        // Every id gets the same login check; the id changes nothing here.
        return checkLogin(id, activity);
    }
}
