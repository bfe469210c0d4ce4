/*
 * Runs LocationRequestHelper on a plain AppCompatActivity and collects every GnssFix its callback
 * delivers in fixes. Before each test MapTestSupport stores the task and enables GPS;
 * startLocating asserts that the helper reports it has started. One test feeds a simulated
 * Location and expects one fix at the target with the progress dialog closed. The other switches
 * the GPS source to the zhd receiver on a "Qpad 2" model and broadcasts a point with hdop 6,
 * expecting the unavailable toast and no fix.
 */
package de.garverex.android.map.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import app.gnss.GnssFix;
import app.mapintent.LocationRequestHelper;
import app.survey.SurveyConfig;

import de.garverex.android.map.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.locationtech.jts.geom.Coordinate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * One GNSS fix for a form through LocationRequestHelper. Its buttons in the app are not reachable:
 * SurveyDataActivity has no button group (usesStubView false) and SurveyEditFragment returns its
 * own binding instead of the view holding MapFeatureFragment's gpsButton; so the helper is started
 * here as those buttons start it.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationRequestHelperTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Filled through fixes::add, the callback handed to the helper; a fresh list for every test
     * instance.
     */
    final List<GnssFix> fixes = new ArrayList<>();
    AppCompatActivity activity;

    @Before
    public void form() {
        MapTestSupport.storeTask();
        MapTestSupport.enableGps();
        // A plain activity is enough to host the helper's dialogs and toasts.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private void startLocating() {
        // null is passed as the third argument, and the SurveyConfig singleton as the fourth.
        assertTrue(new LocationRequestHelper(activity, fixes::add, null, SurveyConfig.getInstance()).startLocating());
    }

    @Test
    public void fixGoesToTheFormAndClosesTheProgress() {
        Coordinate target = new Coordinate(530000, 5600000);
        startLocating();
        // A progress dialog stays open while the helper waits for a fix.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        MapTestSupport.simulate(MapTestSupport.location(target, 1f));

        assertEquals(1, fixes.size());
        // The delivered coordinate must lie within 0.01 map units of the target.
        assertTrue(fixes.get(0).coordinate.distance(target) < 0.01);
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void noFixShowsTheToastWithItsDetail() {
        // The model and the GPS source pref are set before startLocating.
        org.robolectric.shadows.ShadowBuild.setModel("Qpad 2");
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString(ctx.getString(R.string.pref_gps_source), "de.garverex.extgps.zhd").commit();
        startLocating();

        // the receiver reports HDOP above 5: no fix
        ctx.sendBroadcast(new Intent("com.zhd.gis.broadcast.gpspoint").putExtra("plane_e", 530000.0)
                .putExtra("plane_n", 5600000.0).putExtra("hdop", 6f));
        ShadowLooper.idleMainLooper();

        // The expected toast is the two strings joined by " - ".
        assertEquals(ctx.getString(R.string.positionUnavailable) + " - " + ctx.getString(R.string.positionUnavailableDetail),
                ShadowToast.getTextOfLatestToast());
        assertTrue(fixes.isEmpty());
    }
}
