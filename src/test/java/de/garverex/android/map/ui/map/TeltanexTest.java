package de.garverex.android.map.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.locationtech.jts.geom.Coordinate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import de.garverex.android.map.R;
import de.garverex.android.map.ui.MapActivity;
import de.garverex.android.map.ui.MapFragment;
import de.garverex.android.map.ui.MapView;
import app.settings.DialogPreferenceFragment;
import app.settings.TeltanexAccuracyDialogFragment;
import de.garverex.android.map.ui.plugins.preferences.TeltanexPreferencesActivity;
import surveytools.LineSurveyTool;
import surveytools.PointSurveyTool;

/** The stake-out, started from the map menu's item and driven through its action mode menu. */
@RunWith(RobolectricTestRunner.class)
public class TeltanexTest {

    private static ActionMode actionMode(MapActivity activity) throws Exception {
        Field field = MapFragment.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(activity.getMapFragment());
    }

    private static void press(ActionMode mode, int itemId) {
        assertTrue(mode.getMenu().performIdentifierAction(itemId, 0));
        ShadowLooper.idleMainLooper();
    }

    private static MapActivity startStakeOut(ActivityController<MapActivity> controller) {
        MapActivity activity = controller.setup().get();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_map_teltanex));
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static int background(MapActivity activity, int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void menuItemStartsStakeOutWithPanelAndPointTool() throws Exception {
        MapActivity activity = startStakeOut(MapTestSupport.open(null));

        assertNotNull(actionMode(activity));
        assertNotNull(actionMode(activity).getMenu().findItem(R.id.menu_fix_point));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.teltanex_panel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.map_info_container).getVisibility());
        assertEquals(activity.getString(R.string.tap_on_target), activity.getTitle().toString());
        assertTrue(activity.getMapView().getGestureDetector() instanceof PointSurveyTool);
    }

    @Test
    public void pointTargetShowsDistanceOfTheFixAndKeepsBothInView() throws Exception {
        ActivityController<MapActivity> controller = MapTestSupport.open(null);
        MapTestSupport.enableGps();
        MapActivity activity = startStakeOut(controller);
        MapView mapView = activity.getMapView();

        MapTestSupport.tap(mapView, 100, 100);
        Coordinate target = mapView.getViewport().toCoordinate(new Point(100, 100));
        // a fix 0.8 m west of the target
        Location moved = MapTestSupport.location(new Coordinate(target.x - 0.8, target.y), 1.5f);
        Coordinate position = MapTestSupport.planar(moved);
        double distance = position.distance(target);
        assertEquals(0.8, distance, 0.005);

        MapTestSupport.simulate(moved);

        TextView distanceLabel = activity.findViewById(R.id.teltanex_distance);
        assertEquals("0.80", distanceLabel.getText().toString().replace(',', '.'));
        int ok = ContextCompat.getColor(activity, R.color.gnss_state_time_ok);
        assertEquals(ok, background(activity, R.id.teltanex_distance));
        assertEquals(ok, background(activity, R.id.teltanex_accuracy));
        final Coordinate fixed = position;
        MapTestSupport.await(() -> mapView.getViewport().getEnvelope().contains(fixed));
        assertTrue(mapView.getViewport().getEnvelope().contains(target));
        assertTrue(mapView.getViewport().getEnvelope().contains(position));
    }

    @Test
    public void lineTargetNeedsTwoTapsAndStopClearsTheLabels() throws Exception {
        ActivityController<MapActivity> controller = MapTestSupport.open(null);
        MapTestSupport.enableGps();
        MapActivity activity = startStakeOut(controller);
        ActionMode mode = actionMode(activity);
        press(mode, R.id.menu_linienvorgabe);
        assertTrue(activity.getMapView().getGestureDetector() instanceof LineSurveyTool);

        MapTestSupport.tap(activity.getMapView(), 50, 200);
        MapTestSupport.tap(activity.getMapView(), 250, 200);
        MapTestSupport.simulate(MapTestSupport.location(9.0, 50.0, 1.0f));
        TextView stationing = activity.findViewById(R.id.teltanex_stationing);
        assertFalse(activity.getString(R.string.teltanex_wait_for_gps).equals(stationing.getText().toString()));

        // going to the survey is refused while the stake-out runs
        press(mode, R.id.menu_vermessung);
        assertEquals(activity.getString(R.string.teltanex_stop_before_edit), ShadowToast.getTextOfLatestToast());
        assertNotNull(actionMode(activity));

        press(mode, R.id.menu_stop);
        assertEquals(activity.getString(R.string.teltanex_wait_for_gps), stationing.getText().toString());
        press(mode, R.id.menu_fix_point);
        assertEquals(activity.getString(R.string.insert_point_active), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stakeOutRestartsWithItsTargetAfterRecreation() throws Exception {
        ActivityController<MapActivity> controller = MapTestSupport.open(null);
        MapTestSupport.enableGps();
        MapActivity activity = startStakeOut(controller);
        MapTestSupport.tap(activity.getMapView(), 120, 150);
        Coordinate target = activity.getMapView().getViewport().toCoordinate(new Point(120, 150));

        controller.recreate();
        ShadowLooper.idleMainLooper();
        MapActivity recreated = controller.get();

        assertNotNull(actionMode(recreated));
        assertEquals(View.VISIBLE, recreated.findViewById(R.id.teltanex_panel).getVisibility());
        MapTestSupport.simulate(MapTestSupport.location(9.0, 50.0, 1.0f));
        Coordinate position = MapTestSupport.planar(MapTestSupport.location(9.0, 50.0, 1.0f));
        TextView distanceLabel = recreated.findViewById(R.id.teltanex_distance);
        assertEquals(position.distance(target),
                Double.parseDouble(distanceLabel.getText().toString().replace(',', '.')), 0.01);
    }

    @Test
    public void accuracyThresholdFromThePreferencesScreenColoursTheAccuracy() throws Exception {
        android.content.Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        // offline: the screen closes in online mode without a login
        app.util.ConnectionManager.setMode(ctx, "map.0", app.util.ConnectionManager.ConnectionMode.OFFLINE);
        ActivityController<MapActivity> controller = MapTestSupport.open(null);
        MapTestSupport.enableGps();
        MapActivity activity = startStakeOut(controller);
        press(actionMode(activity), R.id.menu_preferences);
        android.content.Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TeltanexPreferencesActivity.class.getName(), started.getComponent().getClassName());

        TeltanexPreferencesActivity screen = org.robolectric.Robolectric.buildActivity(TeltanexPreferencesActivity.class, started).setup().get();
        DialogPreferenceFragment fragment = (DialogPreferenceFragment) screen.getSupportFragmentManager().findFragmentByTag("TAG_TELTANEX");
        String key = screen.getString(R.string.teltanex_accuracy_threshold);
        fragment.findPreference(key).performClick();
        ShadowLooper.idleMainLooper();
        TeltanexAccuracyDialogFragment dialog = (TeltanexAccuracyDialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG");
        androidx.appcompat.app.AlertDialog alert = (androidx.appcompat.app.AlertDialog) dialog.getDialog();
        ((android.widget.EditText) alert.findViewById(R.id.gps_threshold)).setText("2.5");
        alert.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2.5f, androidx.preference.PreferenceManager.getDefaultSharedPreferences(ctx).getFloat(key, 0f), 1e-6f);

        MapTestSupport.tap(activity.getMapView(), 100, 100);
        Coordinate target = activity.getMapView().getViewport().toCoordinate(new Point(100, 100));
        MapTestSupport.simulate(MapTestSupport.location(target, 2.6f));
        assertEquals(ContextCompat.getColor(activity, R.color.gnss_state_intro), background(activity, R.id.teltanex_accuracy));
        // the next fix, 3 s later (the stake-out's update interval)
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        MapTestSupport.simulate(MapTestSupport.location(target, 2.4f));
        assertEquals(ContextCompat.getColor(activity, R.color.gnss_state_time_ok), background(activity, R.id.teltanex_accuracy));
        assertEquals("2.40", ((TextView) activity.findViewById(R.id.teltanex_accuracy)).getText().toString().replace(',', '.'));
    }

    private static float arrowRotation(MapActivity activity) throws Exception {
        Object canvas = activity.findViewById(R.id.teltanex_arrow_view);
        Field angle = canvas.getClass().getDeclaredField("angle");
        Field compass = canvas.getClass().getDeclaredField("compass");
        angle.setAccessible(true);
        compass.setAccessible(true);
        // clockwise degrees, 0..360
        return ((Math.round(angle.getFloat(canvas) - compass.getFloat(canvas)) % 360) + 360) % 360;
    }

    @Test
    public void arrowPointsAtTheTargetAndTurnsWithTheCompass() throws Exception {
        android.hardware.SensorManager sensors = (android.hardware.SensorManager) org.robolectric.RuntimeEnvironment
                .getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
        org.robolectric.shadows.ShadowSensorManager shadowSensors = shadowOf(sensors);
        android.hardware.Sensor accelerometer = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER);
        android.hardware.Sensor magnetometer = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_MAGNETIC_FIELD);
        shadowSensors.addSensor(accelerometer);
        shadowSensors.addSensor(magnetometer);
        ActivityController<MapActivity> controller = MapTestSupport.open(null);
        MapTestSupport.enableGps();
        MapActivity activity = startStakeOut(controller);

        MapTestSupport.tap(activity.getMapView(), 100, 100);
        Coordinate target = activity.getMapView().getViewport().toCoordinate(new Point(100, 100));
        // the target lies due east of the position: with the device facing north the arrow turns
        // a quarter clockwise
        MapTestSupport.simulate(MapTestSupport.location(new Coordinate(target.x - 10, target.y), 1f));
        assertEquals(90f, arrowRotation(activity), 0.5f);

        // flat device, field towards -x: the device faces east, the arrow points straight ahead
        shadowSensors.sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0f, 0f, 9.81f}).setTimestamp(1).build());
        shadowSensors.sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                .setSensor(magnetometer).setValues(new float[] {-30f, 0f, -40f}).setTimestamp(2).build());
        assertEquals(0f, arrowRotation(activity), 0.5f);
    }
}
