package de.garverex.android.map.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ZoomControls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import de.garverex.android.map.R;
import de.garverex.android.map.ui.LayerListActivity;
import de.garverex.android.map.ui.MapActivity;
import de.garverex.android.map.ui.MapView;

/** The map's own buttons: zoom, layers, search, draw section, locate. */
@RunWith(RobolectricTestRunner.class)
public class MapControlsTest {

    private static MapActivity openMap() {
        MapActivity activity = MapTestSupport.open(null).setup().get();
        MapView mapView = activity.getMapView();
        MapTestSupport.await(() -> mapView.getViewport().getEnvelope().intersects(MapTestSupport.INITIAL_VIEW));
        return activity;
    }

    @Test
    public void zoomInShrinksTheExtentByTheZoomStep() {
        MapActivity activity = openMap();
        MapView mapView = activity.getMapView();
        double before = mapView.getViewport().getEnvelope().getWidth();

        ZoomControls zoom = activity.findViewById(R.id.zoomControls);
        zoom.getChildAt(1).performClick();
        MapTestSupport.await(() -> mapView.getViewport().getEnvelope().getWidth() < before / 1.05);

        assertEquals(before / 1.1, mapView.getViewport().getEnvelope().getWidth(), before * 0.01);
        assertTrue(((TextView) activity.findViewById(R.id.mapinfo)).getText().toString().startsWith("1 :"));
    }

    @Test
    public void layerButtonOpensTheLayerListWithTheMapScale() {
        MapActivity activity = openMap();
        activity.findViewById(R.id.layer).performClick();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LayerListActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(10, started.requestCode);
        assertEquals(activity.getMapView().getViewport().getMapScale(),
                started.intent.getDoubleExtra("de.garverex.intent.extra.scale", -1), 1e-6);
        // a task without searches has no search button
        assertEquals(View.GONE, activity.findViewById(R.id.search).getVisibility());
    }

    @Test
    public void drawnSectionIsZoomedToAndReturnedAsImportRectangle() {
        ActivityController<MapActivity> controller = MapTestSupport.open(null);
        shadowOf(controller.get()).setCallingActivity(new ComponentName(RuntimeEnvironment.getApplication(), "modules"));
        MapActivity activity = controller.setup().get();
        MapView mapView = activity.getMapView();
        MapTestSupport.await(() -> mapView.getViewport().getEnvelope().intersects(MapTestSupport.INITIAL_VIEW));

        activity.findViewById(R.id.drawMenuButton).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(0);
        ShadowLooper.idleMainLooper();

        Coordinate a = mapView.getViewport().toCoordinate(new android.graphics.Point(60, 80));
        Coordinate b = mapView.getViewport().toCoordinate(new android.graphics.Point(160, 200));
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 80, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 110, 140, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 160, 200, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 160, 200, 0));
        Envelope drawn = new Envelope(a, b);
        MapTestSupport.await(() -> mapView.getViewport().getEnvelope().getWidth() < drawn.getWidth() * 3);
        Envelope shown = mapView.getViewport().getEnvelope();
        assertTrue(shown + " " + drawn, shown.contains(drawn));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_map_accept));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        double[] rect = shadowOf(activity).getResultIntent().getDoubleArrayExtra("de.garverex.map.importrectangle");
        assertEquals(4, rect.length);
        assertTrue(new Envelope(rect[0], rect[2], rect[1], rect[3]).contains(drawn));
    }

    @Test
    public void locateMarksTheFixAndCentresTheMap() {
        ActivityController<MapActivity> controller = MapTestSupport.open(null);
        MapTestSupport.enableGps();
        MapActivity activity = controller.setup().get();
        MapView mapView = activity.getMapView();
        Coordinate target = new Coordinate(530000, 5600000);

        activity.findViewById(R.id.locate).performClick();
        MapTestSupport.simulate(MapTestSupport.location(target, 1f));

        MapTestSupport.await(() -> mapView.getViewport().getEnvelope().contains(target));
        assertTrue(mapView.getViewport().getEnvelope().contains(target));
        Coordinate[] marked = mapView.getRenderingManager().getOrCreateLayer("TRACK_POINT", null).toCoordinateArray();
        assertEquals(1, marked.length);
        assertTrue(marked[0].distance(target) < 0.01);
    }

    @Test
    public void inaccurateFixWaitsForConfirmation() {
        ActivityController<MapActivity> controller = MapTestSupport.open(null);
        MapTestSupport.enableGps();
        MapActivity activity = controller.setup().get();

        activity.findViewById(R.id.locate).performClick();
        MapTestSupport.simulate(MapTestSupport.location(new Coordinate(530000, 5600000), 8f));

        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(progress);
        assertTrue(progress.isShowing());
        assertEquals(View.VISIBLE, progress.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals(0, activity.getMapView().getRenderingManager().getOrCreateLayer("TRACK_POINT", null).toCoordinateArray().length);

        progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, activity.getMapView().getRenderingManager().getOrCreateLayer("TRACK_POINT", null).toCoordinateArray().length);
    }

    private static void zhdFix(double e, double n, float hdop) {
        android.content.Intent broadcast = new android.content.Intent("com.zhd.gis.broadcast.gpspoint");
        broadcast.putExtra("plane_e", e);
        broadcast.putExtra("plane_n", n);
        broadcast.putExtra("hdop", hdop);
        broadcast.putExtra("xrms", 0.5f);
        broadcast.putExtra("yrms", 0.5f);
        RuntimeEnvironment.getApplication().sendBroadcast(broadcast);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void trackingWithTheZhdReceiverWarnsOnANoFixAndGoesOn() {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowBuild.setModel("Qpad 2");
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString(ctx.getString(R.string.pref_gps_source), "de.garverex.extgps.zhd")
                .putInt(ctx.getString(R.string.key_GnssLocationProvider), 5).commit();
        ActivityController<MapActivity> controller = MapTestSupport.open(null);
        MapTestSupport.enableGps();
        MapActivity activity = controller.setup().get();
        View locate = activity.findViewById(R.id.locate);

        locate.performClick();
        zhdFix(530000, 5600000, 1f);
        Coordinate[] marked = activity.getMapView().getRenderingManager().getOrCreateLayer("TRACK_POINT", null).toCoordinateArray();
        assertEquals(1, marked.length);
        assertEquals(android.graphics.Color.GREEN, ((android.graphics.drawable.ColorDrawable) locate.getBackground()).getColor());

        // a no-fix (HDOP above 5) carries no position: the mark stays, a warning, tracking goes on
        zhdFix(531000, 5601000, 6f);
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains(ctx.getString(R.string.no_location_data_pdop)));
        marked = activity.getMapView().getRenderingManager().getOrCreateLayer("TRACK_POINT", null).toCoordinateArray();
        assertEquals(1, marked.length);
        assertEquals(530000, marked[0].x, 1e-6);

        zhdFix(530010, 5600010, 1f);
        marked = activity.getMapView().getRenderingManager().getOrCreateLayer("TRACK_POINT", null).toCoordinateArray();
        assertEquals(530010, marked[0].x, 1e-6);
    }
}
