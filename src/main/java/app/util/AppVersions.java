/*
 * Reads the app's own version code and name from the package manager and returns fallback values
 * instead of throwing when that fails. getVersionCode and getVersionLabel serve display and
 * compatibility checks. hasVersionChanged compares the current version name with one remembered in
 * default shared preferences and updates the stored name. showUpdateDialog shows a blocking notice
 * whose neutral button opens the update page in a browser.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import de.garverex.android.map.R;

public class AppVersions {

    /**
     * Returns 0 when the package info cannot be read, so callers cannot tell a failure from a real
     * code of 0.
     */
    public static int getVersionCode(Context context) {
        int version = 0;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }
        return version;
    }

    private static String getVersionName(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    /**
     * Builds "name - code". When the name cannot be read the label starts with "?", e.g. "? - 0"
     * if both lookups fail.
     */
    public static String getVersionLabel(Context ctx) {
        String version = "?";
        try {
            version = getVersionName(ctx);
        } catch (Exception e) {
        }
        version = version + " - " + getVersionCode(ctx);
        return version;
    }

    /**
     * getVersionCode already catches its own errors and returns 0, so the -1 start value is always
     * overwritten. A failed lookup therefore passes any check with minVersion of 0 or less.
     */
    public static boolean isVersionAtLeast(Context context, int minVersion) {
        int current = -1;
        try {
            current = getVersionCode(context);
        } catch (Exception e) {
        }
        return current >= minVersion;
    }

    @Deprecated
    public static boolean isAtLeastVersion(Context ctx, int required) {
        return isVersionAtLeast(ctx, required);
    }

    /**
     * Returns true on first run, when nothing is stored yet, and whenever the stored name differs;
     * the new name is then saved, so a second call in the same version returns false. If the name
     * cannot be read, currentVersion stays null, a change is reported on every call and null is
     * stored.
     */
    public static boolean hasVersionChanged(final Context context) {

        String currentVersion = null;
        try {
            currentVersion = getVersionName(context);
        } catch (Exception e) {
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String version = prefs.getString("de.garverex.pref.appversioname", null);

        boolean changed = true;
        if (currentVersion != null && currentVersion.equals(version)) {
            changed = false;
        }
        if (changed) {
            final SharedPreferences.Editor edit = prefs.edit();
            edit.putString("de.garverex.pref.appversioname", currentVersion);
            // commit writes synchronously, so the new name is stored before the method returns and
            // the next call sees it.
            edit.commit();
        }

        return changed;
    }

    private static void openUrl(Activity activity, DialogInterface dialog, int button) {
        if (activity != null) {
            final Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(activity.getString(R.string.update_url)));
            activity.startActivity(i);
        }
    }

    public static void showUpdateDialog(final Activity activity, final boolean onWeb) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.update_title);
        builder.setMessage(R.string.update_message);
        builder.setPositiveButton(R.string.ok, null);

        builder.setNeutralButton(R.string.open_update_page, (dialog, button) -> openUrl(activity, dialog, button));

        Dialog updateMsg;
        updateMsg = builder.create();
        // Both flags are off, so only the buttons close the dialog: OK just dismisses it, and the
        // neutral button launches the update page.
        updateMsg.setCanceledOnTouchOutside(false);
        updateMsg.setCancelable(false);

        updateMsg.show();
    }
}
