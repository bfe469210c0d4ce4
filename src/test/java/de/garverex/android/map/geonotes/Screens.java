/*
 * Holds shared Robolectric helpers for the geonote tests. One opens an activity's options menu and
 * selects an item as a tap would. The other polls a condition while draining the main looper until
 * the condition holds or ten seconds pass.
 */
package de.garverex.android.map.geonotes;

import android.app.Activity;

import androidx.appcompat.view.menu.MenuBuilder;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Test helpers: the screen's own options menu, and waiting for its workers and loaders. */
public final class Screens {

    private Screens() {
    }

    /** Inflates and prepares the activity's options menu, then selects the item as the action bar does. */
    public static boolean clickMenu(Activity activity, int itemId) {
        // A new MenuBuilder on each call means no item state is carried over from an earlier
        // click. If the id is not in the inflated menu, null is passed on.
        MenuBuilder menu = new MenuBuilder(activity);
        // Inflation and then preparation run in the action bar's order, so the items the screen
        // hides or changes in onPrepareOptionsMenu are already set when the item is looked up.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return activity.onOptionsItemSelected(menu.findItem(itemId));
    }

    /** Idles the main looper until the condition holds (workers and loaders run on real threads). */
    public static void await(BooleanSupplier condition) {
        // The deadline is ten seconds from the first call.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Draining the main looper before each check lets results posted by worker threads
            // land.
            ShadowLooper.idleMainLooper();
            // The condition is checked at least once before the deadline test, so a condition that
            // already holds never times out.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
