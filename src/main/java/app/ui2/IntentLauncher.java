/*
 * Changes the caller's intent in place. CLEAR_TOP closes the screens above an existing instance,
 * and SINGLE_TOP hands that instance the intent instead of creating another.
 */
package app.ui2;

import android.app.Activity;
import android.content.Intent;

/** Starts a screen on top of the back stack, reusing it when it is already there. */
public final class IntentLauncher {

    private IntentLauncher() {
    }

    public static void launch(Activity activity, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }
}
