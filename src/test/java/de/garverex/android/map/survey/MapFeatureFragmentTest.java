/*
 * Puts a bare MapFeatureFragment subclass into the survey data screen of a point and drives its
 * action and GPS buttons. action() presses the action button and picks one of the dialog's two
 * entries, then polls for the started intent, because that intent is built off the main thread.
 * The single test checks the show intent and the geometry-edit intent, feeds an edited geometry
 * back as a result, then simulates a GPS fix and compares the point with the same fix transformed
 * to srid 25832.
 */
package de.garverex.android.map.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.attachment.MapFeatureFragment;
import app.config.AppConstants;
import app.gnss.LocationTransformer;
import app.map.ActionType;
import app.survey.SurveyManager;
import app.util.FileNames;

import de.garverex.android.feature.Feature;
import de.garverex.android.map.R;
import de.garverex.android.map.ui.survey.SurveyDataActivity;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.locationtech.jts.geom.Coordinate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The feature edit base: no screen of the app shows the action button of MapFeatureFragment (the
 * survey edit page replaces the base view), so a plain subclass over the base view feature_fragment
 * sits in the survey data screen (a DataEditActivity) on a survey point.
 */
@RunWith(RobolectricTestRunner.class)
public class MapFeatureFragmentTest {

    /** MapFeatureFragment with the base view and the survey settings, as SurveyEditFragment has them. */
    public static class ActionsFragment extends MapFeatureFragment {
        /**
         * The change, refresh and chosen callbacks do nothing, so only the base class's own
         * handling of the buttons runs.
         */
        @Override
        public void onFeatureChanged(Feature feature) {
        }

        @Override
        public void onFeatureRefresh(Feature feature) {
        }

        @Override
        public String getFeatureLabel(Feature feature) {
            return null;
        }

        @Override
        public AppConstants getMapView() {
            // The base reads the survey data store through this method, the same store that holds
            // the test's point.
            return SurveyManager.getDataStore();
        }

        @Override
        public int getSelectedIconRes() {
            return R.drawable.map_layer_type_survey_type;
        }

        @Override
        public int getIconRes() {
            return R.drawable.map_layer_survey;
        }

        @Override
        public void onFeatureChosen(Feature feature) {
        }
    }

    /** Presses the action button and picks an action of the dialog; returns what the map app got. */
    private static Intent action(SurveyDataActivity activity, ActionsFragment fragment, int position) throws Exception {
        // Advances the main looper by 3 seconds so that pending loading work finishes before the
        // button is pressed.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        fragment.requireView().findViewById(R.id.actionButton).performClick();
        ListView actions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Entry 0 is the show action and entry 1 is the geometry edit.
        assertEquals(2, actions.getCount());
        shadowOf(actions).performItemClick(position);
        // the map intent is made on a worker thread
        for (int i = 0; i < 500; i++) {
            // Each round runs the main-thread tasks, checks for a started intent, then sleeps 20
            // ms; 500 rounds give about 10 seconds before the test fails.
            ShadowLooper.idleMainLooper();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no map intent");
    }

    @Test
    public void actionsThroughTheMapAppAndGpsFix() throws Exception {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        SurveyFixture data = new SurveyFixture(ctx).tables();
        String fid = data.point("1", null, false);
        // the app has run this version before and a module import left the map's jump file
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("de.garverex.pref.appversioname",
                ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName).commit();
        // Creates an empty jump file for "map.0" in the files directory, which the map intent's
        // app id refers to.
        new File(FileNames.getFilesDirOrExternal(ctx, true), FileNames.toJmpName("map.0")).createNewFile();

        SurveyDataActivity activity = SurveyDataActivityTest.open(fid);
        ActionsFragment fragment = new ActionsFragment();
        // commitNow attaches the fragment at once, so requireView() works in action().
        activity.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commitNow();

        Intent show = action(activity, fragment, 0);
        assertEquals(ActionType.SHOW.getAction(), show.getAction());
        assertNotNull(show.getStringExtra("de.garverex.intent.extra.geometry.wkt"));
        // the survey settings name the map app's module and data
        assertEquals(1038, show.getIntExtra("de.garverex.intent.extra.modulekey", 0));
        assertEquals("map.0", show.getStringExtra("de.garverex.intent.extra.appid"));

        Intent edit = action(activity, fragment, 1);
        assertEquals(ActionType.GEOM.getAction(), edit.getAction());
        // The edit intent asks the map app for exactly one point.
        assertEquals(1, edit.getIntExtra("de.garverex.intent.extra.geoms.points", 0));
        // The returned WKT holds a collection with one point; its coordinate becomes the feature's
        // geometry.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK,
                new Intent().putExtra("de.garverex.intent.extra.geoms.points.wkt", "GEOMETRYCOLLECTION (POINT (4468050 5333020))"));
        assertEquals(new Coordinate(4468050, 5333020), activity.getFeature().getGeometry().getCoordinate());

        // GPS button: a fix of the device's GPS becomes the point geometry (in the srid of the last import)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(ctx.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_LOCATION_GPS, true);
        LocationManager lm = (LocationManager) ctx.getSystemService(android.content.Context.LOCATION_SERVICE);
        // Turns on the GPS provider of the shadow location manager so the fragment can get
        // location updates from it.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Fixes the target srid that the GPS point is transformed into.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("de.garverex.import.last.srid", 25832).commit();
        // no map task is loaded in this app run (other tests of the run leave theirs in the cache)
        app.util.ModelLoader.clearCache();
        // Lets pending main-thread work finish before the GPS button is pressed.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        fragment.requireView().findViewById(R.id.gpsButton).performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(9.9);
        fix.setLatitude(53.5);
        fix.setAccuracy(1);
        fix.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed realtime of the fix are set to now.
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        // The expected point comes from the same transformer on the same fix, so the check only
        // needs a 1e-6 tolerance.
        Coordinate planar = new LocationTransformer(fix, true).transformLocation(ctx, 25832).getCoordinate();
        assertTrue(planar.equals2D(activity.getFeature().getGeometry().getCoordinate(), 1e-6));
    }
}
