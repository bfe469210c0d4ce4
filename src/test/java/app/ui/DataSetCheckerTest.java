/*
 * Checks the text of the dialog DataSetChecker shows when exactly one of two data sets has
 * changed. The stored import time is set eight days back, and each data set gets a seven-day value
 * and a supplier that reports whether it changed. Only "Vermessung" reports a change, so the
 * message must name that one set in the singular. The dialog is read after the main looper has
 * run.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DataSetCheckerTest {

    @Test
    public void oneChangedOfTwoUsesSingular() {
        Context activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The dialog needs an AppCompat theme on the context, or it cannot be built.
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        // Eight days ago is older than the seven-day value passed to both data sets below.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putLong(".de.garverex.exchange.importtime", System.currentTimeMillis() - 8 * DateUtils.DAY_IN_MILLIS).commit();
        DataSetChecker checker = new DataSetChecker(activity, null, Arrays.asList(
                new DataSetChecker.DataSetCheckerObject("Vermessung", "survey", "s", 7 * DateUtils.DAY_IN_MILLIS, () -> true),
                new DataSetChecker.DataSetCheckerObject("Geonotizen", "obrovex", "o", 7 * DateUtils.DAY_IN_MILLIS, () -> false)));

        // showChangedDialog is expected to return false here; the dialog itself is only found
        // after the main looper has been idled.
        assertFalse(checker.showChangedDialog(() -> null));
        ShadowLooper.idleMainLooper();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Der Datensatz Vermessung wurde geändert und nicht exportiert.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
