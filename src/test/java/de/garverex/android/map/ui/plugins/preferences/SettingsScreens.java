/*
 * Shared helpers that drive the settings UI under Robolectric. openFromStart launches the start
 * activity from the package's launch intent, clicks its Settings button and builds the settings
 * activity from the intent that was started. The other helpers find screens and dialogs by
 * fragment tag, click preferences, press dialog buttons or wait on background work. Every step
 * that clicks ends by idling the main looper, so the fragment transactions and handlers it posted
 * have run before the caller looks at the result.
 */
package de.garverex.android.map.ui.plugins.preferences;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.settings.SettingsFragment;
import de.garverex.android.map.R;
import de.garverex.android.map.ui.StartActivity;

/** Opens the settings as the start screen does and works their preferences and dialogs. */
final class SettingsScreens {

    private SettingsScreens() {
    }

    /** The start screen's Settings button, then the activity it starts. */
    static SettingsActivity openFromStart() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Using the package's real launch intent starts StartActivity the way a device would.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        start.findViewById(R.id.settingsButton).performClick();
        ShadowLooper.idleMainLooper();
        // Robolectric records started activities instead of running them, so the settings activity
        // is built by hand from the recorded intent, extras included.
        Intent intent = shadowOf(start).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    static MapPreferencesFragment main(SettingsActivity activity) {
        // The cast assumes the activity shows its main list under the tag "TAG_MAIN"; with no such
        // fragment it returns null.
        return (MapPreferencesFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG_MAIN");
    }

    /** Clicks "MORE" on the main list and returns the pushed screen. */
    static SettingsFragment more(SettingsActivity activity) {
        click(main(activity), "MORE");
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG_MORE");
    }

    /**
     * The return type is chosen by the caller and the cast is unchecked, so a wrong type only
     * fails where the result is used; a key with no preference fails with a NullPointerException
     * at performClick.
     */
    @SuppressWarnings("unchecked")
    static <T extends Preference> T click(PreferenceFragmentCompat screen, String key) {
        Preference preference = screen.findPreference(key);
        preference.performClick();
        ShadowLooper.idleMainLooper();
        return (T) preference;
    }

    /** The preference dialog the last click opened. */
    static DialogFragment dialog(SettingsActivity activity) {
        // The dialog tag of the older support library is tried first and the androidx tag is the
        // fallback, so whichever dialog the last click showed is found.
        Object custom = activity.getSupportFragmentManager()
                .findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG");
        return (DialogFragment) (custom != null ? custom : activity.getSupportFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG"));
    }

    /** Runs the main looper until the condition holds (work on background threads), at most 20 s. */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of 50 ms, about 20 s; the loop does not fail on timeout, so the
        // caller has to assert the condition afterwards.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // This final idle runs whatever the background work posted in the round in which the
        // condition became true.
        ShadowLooper.idleMainLooper();
    }

    static void press(DialogFragment dialog, int which) {
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void ok(DialogFragment dialog) {
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }
}
