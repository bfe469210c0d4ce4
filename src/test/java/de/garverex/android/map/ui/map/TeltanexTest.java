/*
 * Robolectric tests of the stake-out, which is started from the map menu item menu_map_teltanex.
 * Each test opens MapActivity through MapTestSupport, enables simulated GPS before setup, sets a
 * point or line target by tapping, then sends fixes and reads the panel's labels, their background
 * colours, the arrow view's fields and the activities started. The action mode that MapFragment
 * keeps is read by reflection and its items are pressed directly. Fixes are spaced by advancing
 * the main looper 3 s, the stake-out's update interval. Tests that change static fields,
 * preferences or caches restore them in finally blocks.
 */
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

    /**
     * Reads the field again on every call, so a test always sees the mode that is current after a
     * press.
     */
    private static ActionMode actionMode(MapActivity activity) throws Exception {
        Field field = MapFragment.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(activity.getMapFragment());
    }

    private static void press(ActionMode mode, int itemId) {
        assertTrue(mode.getMenu().performIdentifierAction(itemId, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs the activity through resume and then starts the stake-out. Because the controller is
     * passed in, callers can enable GPS after open and before this setup.
     */
    private static MapActivity startStakeOut(ActivityController<MapActivity> controller) {
        MapActivity activity = controller.setup().get();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_map_teltanex));
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Expects a plain ColorDrawable as the background; any other drawable fails with a
     * ClassCastException.
     */
    private static int background(MapActivity activity, int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void menuItemStartsStakeOutWithPanelAndPointTool() throws Exception {
        MapActivity activity = startStakeOut(MapTestSupport.open(null));

        assertNotNull(actionMode(activity));
        assertNotNull(actionMode(activity).getMenu().findItem(R.id.menu_fix_point));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.teltanex_panel).getVisibility());
        // While the stake-out runs, the panel takes the place of the map info line.
        assertEquals(View.GONE, activity.findViewById(R.id.map_info_container).getVisibility());
        assertEquals(activity.getString(R.string.tap_on_target), activity.getTitle().toString());
        // A point target is the default, so the map's gesture detector is the point tool.
        assertTrue(activity.getMapView().getGestureDetector() instanceof PointSurveyTool);
    }

    @Test
    public void pointTargetShowsDistanceOfTheFixAndKeepsBothInView() throws Exception {
        ActivityController<MapActivity> controller = MapTestSupport.open(null);
        MapTestSupport.enableGps();
        MapActivity activity = startStakeOut(controller);
        MapView mapView = activity.getMapView();

        MapTestSupport.tap(mapView, 100, 100);
        // The same pixel, converted after the tap, gives the target's map coordinate.
        Coordinate target = mapView.getViewport().toCoordinate(new Point(100, 100));
        // a fix 0.8 m west of the target
        Location moved = MapTestSupport.location(new Coordinate(target.x - 0.8, target.y), 1.5f);
        Coordinate position = MapTestSupport.planar(moved);
        double distance = position.distance(target);
        // The round trip through WGS84 moves the point slightly, so the expected 0.8 m is checked
        // within 5 mm before the fix is sent.
        assertEquals(0.8, distance, 0.005);

        MapTestSupport.simulate(moved);

        TextView distanceLabel = activity.findViewById(R.id.teltanex_distance);
        // The label has two decimals, and a comma decimal separator from the locale is turned into
        // a point.
        assertEquals("0.80", distanceLabel.getText().toString().replace(',', '.'));
        int ok = ContextCompat.getColor(activity, R.color.gnss_state_time_ok);
        // 0.8 m is below the 1.0 threshold named below, so the distance gets the ok colour.
        assertEquals(ok, background(activity, R.id.teltanex_distance));
        assertEquals(ok, background(activity, R.id.teltanex_accuracy));
        final Coordinate fixed = position;
        // The map fits the target and the position by itself; the wait polls until the viewport
        // contains the fix, and then both points are checked.
        MapTestSupport.await(() -> mapView.getViewport().getEnvelope().contains(fixed));
        assertTrue(mapView.getViewport().getEnvelope().contains(target));
        assertTrue(mapView.getViewport().getEnvelope().contains(position));

        // amber within twice the threshold (1.0), else the off colour; the next fixes 3 s apart
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        MapTestSupport.simulate(MapTestSupport.location(new Coordinate(target.x - 1.5, target.y), 1.5f));
        // 1.5 m lies between 1.0 and 2.0, so the distance gets the amber colour,
        // gnss_state_time_inactive.
        assertEquals(ContextCompat.getColor(activity, R.color.gnss_state_time_inactive), background(activity, R.id.teltanex_distance));
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        MapTestSupport.simulate(MapTestSupport.location(new Coordinate(target.x - 2.5, target.y), 1.5f));
        // 2.5 m is beyond twice the threshold, 2.0, so the distance gets gnss_state_off.
        assertEquals(ContextCompat.getColor(activity, R.color.gnss_state_off), background(activity, R.id.teltanex_distance));

        // more than twice the update interval without a fix
        TextView timeout = activity.findViewById(R.id.teltanex_timeout);
        assertEquals(View.GONE, timeout.getVisibility());
        // the presenter times its fixes by the wall clock
        Thread.sleep(7100);
        // 7.1 s is more than twice a 3 s interval; advancing the looper by 1 s runs what became
        // due in that time.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, timeout.getVisibility());
        // The pattern is the formatted message with 0 replaced by 7 to 9 or by any two digits,
        // which accepts the seconds counted since the last fix.
        assertTrue(timeout.getText().toString(), timeout.getText().toString().matches(
                activity.getString(R.string.teltanex_timeout, 0L).replace("0", "([7-9]|\\d\\d)")));
    }

    @Test
    public void lineTargetNeedsTwoTapsAndStopClearsTheLabels() throws Exception {
        ActivityController<MapActivity> controller = MapTestSupport.open(null);
        MapTestSupport.enableGps();
        MapActivity activity = startStakeOut(controller);
        ActionMode mode = actionMode(activity);
        press(mode, R.id.menu_linienvorgabe);
        // After menu_linienvorgabe, the target is a line and the gesture detector is the line
        // tool.
        assertTrue(activity.getMapView().getGestureDetector() instanceof LineSurveyTool);

        MapTestSupport.tap(activity.getMapView(), 50, 200);
        Coordinate start = activity.getMapView().getViewport().toCoordinate(new Point(50, 200));
        // Two taps on the pixel row y = 200 set the axis start and end, and the start is kept in
        // map coordinates.
        MapTestSupport.tap(activity.getMapView(), 250, 200);
        MapTestSupport.simulate(MapTestSupport.location(9.0, 50.0, 1.0f));
        TextView stationing = activity.findViewById(R.id.teltanex_stationing);
        // Any fix replaces the wait text once both ends are set, which shows the line target is
        // complete.
        assertFalse(activity.getString(R.string.teltanex_wait_for_gps).equals(stationing.getText().toString()));
        // 2 m before the axis start and 1 m beside it: negative stationing
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        MapTestSupport.simulate(MapTestSupport.location(new Coordinate(start.x - 2, start.y + 1), 1f));
        assertEquals("-2.00", stationing.getText().toString().replace(',', '.'));
        // start.x - 2 lies 2 m before the start along the axis toward +x, and start.y + 1 lies 1 m
        // beside it, so the labels read stationing -2.00 and distance 1.00.
        assertEquals("1.00", ((TextView) activity.findViewById(R.id.teltanex_distance)).getText().toString().replace(',', '.'));

        // going to the survey is refused while the stake-out runs
        press(mode, R.id.menu_vermessung);
        assertEquals(activity.getString(R.string.teltanex_stop_before_edit), ShadowToast.getTextOfLatestToast());
        // The stake-out is still running after the refusal.
        assertNotNull(actionMode(activity));

        press(mode, R.id.menu_stop);
        // Stop resets the stationing label to the wait text.
        assertEquals(activity.getString(R.string.teltanex_wait_for_gps), stationing.getText().toString());
        press(mode, R.id.menu_fix_point);
        // With no stake-out running, fix point only shows the insert_point_active toast.
        assertEquals(activity.getString(R.string.insert_point_active), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stakeOutRestartsWithItsTargetAfterRecreation() throws Exception {
        ActivityController<MapActivity> controller = MapTestSupport.open(null);
        MapTestSupport.enableGps();
        MapActivity activity = startStakeOut(controller);
        MapTestSupport.tap(activity.getMapView(), 120, 150);
        Coordinate target = activity.getMapView().getViewport().toCoordinate(new Point(120, 150));

        // recreate destroys the activity and builds a new one from its saved state, so the running
        // stake-out and its target must come back from that state.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        MapActivity recreated = controller.get();

        assertNotNull(actionMode(recreated));
        assertEquals(View.VISIBLE, recreated.findViewById(R.id.teltanex_panel).getVisibility());
        MapTestSupport.simulate(MapTestSupport.location(9.0, 50.0, 1.0f));
        Coordinate position = MapTestSupport.planar(MapTestSupport.location(9.0, 50.0, 1.0f));
        TextView distanceLabel = recreated.findViewById(R.id.teltanex_distance);
        // The shown distance equals the planar distance from the fix to the tapped target within 1
        // cm, which proves the target survived recreation.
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
        // Robolectric does not launch started activities, so the settings screen is built below
        // from the captured intent.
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
        // Confirming stores the entered 2.5 as a float under the threshold's key.
        assertEquals(2.5f, androidx.preference.PreferenceManager.getDefaultSharedPreferences(ctx).getFloat(key, 0f), 1e-6f);

        MapTestSupport.tap(activity.getMapView(), 100, 100);
        Coordinate target = activity.getMapView().getViewport().toCoordinate(new Point(100, 100));
        MapTestSupport.simulate(MapTestSupport.location(target, 2.6f));
        // Accuracy 2.6 is above the new 2.5 threshold, so the label gets gnss_state_intro.
        assertEquals(ContextCompat.getColor(activity, R.color.gnss_state_intro), background(activity, R.id.teltanex_accuracy));
        // the next fix, 3 s later (the stake-out's update interval)
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        MapTestSupport.simulate(MapTestSupport.location(target, 2.4f));
        assertEquals(ContextCompat.getColor(activity, R.color.gnss_state_time_ok), background(activity, R.id.teltanex_accuracy));
        // 2.4 is below the threshold, so the label gets the ok colour and shows 2.40.
        assertEquals("2.40", ((TextView) activity.findViewById(R.id.teltanex_accuracy)).getText().toString().replace(',', '.'));
    }

    /**
     * Reads the arrow view's private angle and compass floats; the rotation on screen is angle
     * minus compass.
     */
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
        // Both sensors exist before the activity is built, so they are there when the stake-out
        // starts.
        shadowSensors.addSensor(magnetometer);
        ActivityController<MapActivity> controller = MapTestSupport.open(null);
        MapTestSupport.enableGps();
        MapActivity activity = startStakeOut(controller);

        MapTestSupport.tap(activity.getMapView(), 100, 100);
        Coordinate target = activity.getMapView().getViewport().toCoordinate(new Point(100, 100));
        // the target lies due east of the position: with the device facing north the arrow turns
        // a quarter clockwise
        MapTestSupport.simulate(MapTestSupport.location(new Coordinate(target.x - 10, target.y), 1f));
        // A bearing of 90 degrees is expected, with a 0.5 degree tolerance.
        assertEquals(90f, arrowRotation(activity), 0.5f);

        // flat device, field towards -x: the device faces east, the arrow points straight ahead
        shadowSensors.sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0f, 0f, 9.81f}).setTimestamp(1).build());
        shadowSensors.sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                .setSensor(magnetometer).setValues(new float[] {-30f, 0f, -40f}).setTimestamp(2).build());
        // The compass now takes off the 90 degree bearing, which leaves 0.
        assertEquals(0f, arrowRotation(activity), 0.5f);
    }
    @Test
    public void panelToggleSwitchesTheFlagAndItsIcon() throws Exception {
        MapActivity activity = startStakeOut(MapTestSupport.open(null));
        android.view.MenuItem toggle = actionMode(activity).getMenu().findItem(R.id.menu_toggle);
        // The flag is stored per map key and outlives the test, so it is read first and restored
        // in finally.
        boolean before = app.map.gesture.AppSettings.isFullscreenPanel("map.0");
        try {
            press(actionMode(activity), R.id.menu_toggle);
            assertEquals(!before, app.map.gesture.AppSettings.isFullscreenPanel("map.0"));
            assertEquals(before ? R.drawable.ic_toggle_off_white_24dp : R.drawable.ic_toggle_on_white_24dp,
                    shadowOf(toggle.getIcon()).getCreatedFromResId());
            press(actionMode(activity), R.id.menu_toggle);
            assertEquals(before, app.map.gesture.AppSettings.isFullscreenPanel("map.0"));
        } finally {
            app.map.gesture.AppSettings.setFullscreenPanel("map.0", before);
        }
    }

    /**
     * Builds a schema from alternating name and class arguments and creates the table. An odd
     * number of arguments throws ArrayIndexOutOfBoundsException, and a wrong type throws
     * ClassCastException.
     */
    private static void table(app.feature2.FeatureProvider store, String table, Object... nameAndClass) {
        app.feature.FeatureSchema schema = new app.feature.FeatureSchema();
        schema.setSchemaName(table);
        for (int i = 0; i < nameAndClass.length; i += 2) {
            schema.addAttribute((String) nameAndClass[i], (Class<?>) nameAndClass[i + 1]);
        }
        store.createFeatureStore(org.robolectric.RuntimeEnvironment.getApplication(), schema);
    }

    /**
     * Alternating name and value pairs go into a HashMap; a repeated name keeps its last value.
     */
    private static java.util.Map<String, Object> row(Object... nameAndValue) {
        java.util.Map<String, Object> values = new java.util.HashMap<>();
        for (int i = 0; i < nameAndValue.length; i += 2) {
            values.put((String) nameAndValue[i], nameAndValue[i + 1]);
        }
        return values;
    }

    /** Sets a target, sends a fix 0.5 m beside it and confirms "fix point". */
    private static void fixPoint(MapActivity activity, int x) throws Exception {
        MapTestSupport.tap(activity.getMapView(), x, 100);
        Coordinate target = activity.getMapView().getViewport().toCoordinate(new Point(x, 100));
        // The 3 s advance makes this fix a new one even right after an earlier fixPoint.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        // 0.5 m west of the target, which later appears as Zielentfernung 0.50 in the stored
        // remark.
        MapTestSupport.simulate(MapTestSupport.location(new Coordinate(target.x - 0.5, target.y), 1f));
        press(actionMode(activity), R.id.menu_fix_point);
        // Confirms the dialog that fix point opens, by clicking its positive button.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void fixPointStoresASurveyPointAndOpensThePointEditor() throws Exception {
        android.content.Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        Field pendingCode = teltanex.TeltanexController.class.getDeclaredField("pendingCode");
        pendingCode.setAccessible(true);
        // pendingCode is static, so a code chosen in another test would skip the code dialog; it
        // is cleared here and again in finally.
        pendingCode.set(null, null);
        app.survey.SurveyManager.clearCache();
        // the survey tables of a survey import with a current project
        app.feature2.FeatureProvider store = new app.feature2.FeatureProvider("map.0", app.survey.SurveyManager.dbName);
        table(store, "so_vm_projekt_tbd", "value", String.class, "id_status", Integer.class);
        table(store, "so_vm_punkte", "id_vm_projekt", Integer.class, "nummer", String.class, "code", String.class,
                "geom", org.locationtech.jts.geom.Geometry.class, "hochwert", Double.class, "rechtswert", Double.class,
                "lage_genauigkeit_gps", Double.class, "hoehen_genauigkeit_gps", Double.class, "id_vm_ursprung", Integer.class,
                "id_hoehensystem", Integer.class, "hoehe", Float.class, "bemerkung", String.class, "date_created", java.util.Date.class,
                "user_created", String.class);
        table(store, "so_vm_code_tbd", "active", Byte.class, "external_id", Integer.class, "short_value", String.class,
                "value", String.class, "id_vm_symbol", Integer.class);
        store.insertRow(ctx, "so_vm_projekt_tbd", row("value", "Kanal Nord", "id_status", 1));
        // One project with status 1 and one active code with short value SW.
        store.insertRow(ctx, "so_vm_code_tbd", row("active", (byte) 1, "external_id", 1, "short_value", "SW", "value", "Schacht"));
        // The current point number is 100, so the first fix stores point 100 and the second stores
        // point 101.
        android.preference.PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("de.garverex.survey.curno", "100").commit();
        try {
            ActivityController<MapActivity> controller = MapTestSupport.open(null);
            MapTestSupport.enableGps();
            MapActivity activity = startStakeOut(controller);
            fixPoint(activity, 100);

            // the first fix asks for the code
            android.widget.ListView codes = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
            // Clicks row 1 of the code list through a view built by its adapter; the stored code
            // SW shows which entry that is.
            codes.performItemClick(codes.getAdapter().getView(1, null, codes), 1, 1);
            ShadowLooper.idleMainLooper();
            assertEquals(activity.getString(R.string.insert_point_success) + " 100", ShadowToast.getTextOfLatestToast());
            org.robolectric.shadows.ShadowActivity.IntentForResult editor = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(de.garverex.android.map.ui.SurveyActivity.class.getName(), editor.intent.getComponent().getClassName());
            // The point editor opens with request code 50 and the single-point geometry action,
            // and its fid is the new row's _id.
            assertEquals(50, editor.requestCode);
            assertEquals(app.map.AppConstants.GeometryAction.SINGLE_POINT.ordinal(),
                    editor.intent.getIntExtra("de.garverex.intent.extra.geometry.action", -1));
            app.feature.FeatureIterator points = store.queryFeatures(ctx, "so_vm_punkte", new String[] {"code", "bemerkung", "id_vm_projekt"},
                    "_id = " + editor.intent.getStringExtra("de.garverex.intent.extra.fid"), null);
            de.garverex.android.feature.Feature point = points.next();
            points.close();
            assertEquals("SW", point.getString("code"));
            // The remark carries the target distance of the 0.5 m offset that fixPoint used.
            assertEquals("Zielentfernung : 0.50", point.getString("bemerkung").replace(',', '.'));
            // the stake-out has ended
            press(actionMode(activity), R.id.menu_fix_point);
            assertEquals(activity.getString(R.string.insert_point_active), ShadowToast.getTextOfLatestToast());

            // a second fix keeps the chosen code without asking again
            press(actionMode(activity), R.id.menu_punktvorgabe);
            fixPoint(activity, 150);
            assertEquals(activity.getString(R.string.insert_point_success) + " 101", ShadowToast.getTextOfLatestToast());
            // The second point gets number 101 without the code dialog, which leaves two rows.
            assertEquals(2L, store.countFeatures(ctx, "so_vm_punkte"));
        } finally {
            pendingCode.set(null, null);
            app.survey.SurveyManager.clearCache();
        }
    }

    @Test
    public void arrowPointsKeepTheAxisParallelAndEquallyLong() {
        Coordinate first = new Coordinate(100, 200);
        Coordinate second = new Coordinate(130, 240);
        // The segment has direction (30, 40) and length 50, so its unit vector is (0.6, 0.8).
        Coordinate[] shifted = teltanex.TeltanexPresenter.computeArrowPoints(first, second, 2.0);
        assertEquals(first.distance(second), shifted[0].distance(shifted[1]), 1e-9);
        // same direction, each end 2 m to the right of the axis
        assertEquals(second.x - first.x, shifted[1].x - shifted[0].x, 1e-9);
        assertEquals(second.y - first.y, shifted[1].y - shifted[0].y, 1e-9);
        // The right-hand normal is (0.8, -0.6); times 2 it is (1.6, -1.2), so the first end moves
        // to 101.6, 198.8.
        assertEquals(new Coordinate(101.6, 198.8).distance(shifted[0]), 0, 1e-9);
        // An offset of 0 leaves the second end where it was.
        assertEquals(second, teltanex.TeltanexPresenter.computeArrowPoints(first, second, 0)[1]);
    }
}
