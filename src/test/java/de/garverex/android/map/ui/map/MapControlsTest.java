/*
 * Exercises MapActivity's own controls under Robolectric: zoom, the layer list, the draw-section
 * tool, locate and tracking, the info and search buttons, rendering progress, and keeping the
 * extent across recreate and reopen. Activities come from MapTestSupport.open or openWith as
 * controllers. Where a test must first set a calling activity, GPS, preferences or a blackboard
 * entry, it does so before setup. The map renders and zooms off the main thread, so assertions
 * follow MapTestSupport.await on the viewport envelope or on view state. The ConnectionManager
 * mode and the AttributeRegistry entry that some tests set are cleared again within those tests.
 */
package de.garverex.android.map.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        // Waits until the viewport overlaps INITIAL_VIEW, so the first extent is in place before a
        // test reads widths.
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
        // The second child of ZoomControls is the zoom-in button.
        zoom.getChildAt(1).performClick();
        // The wait threshold before/1.05 lies between the old width and the expected before/1.1,
        // so the wait ends once the zoom has been applied. For example, a width of 1100 waits for
        // less than about 1047.6 and then expects 1000, within 11.
        MapTestSupport.await(() -> mapView.getViewport().getEnvelope().getWidth() < before / 1.05);

        assertEquals(before / 1.1, mapView.getViewport().getEnvelope().getWidth(), before * 0.01);
        // The map info text shows the scale in the form "1 : …".
        assertTrue(((TextView) activity.findViewById(R.id.mapinfo)).getText().toString().startsWith("1 :"));
    }

    @Test
    public void layerButtonOpensTheLayerListWithTheMapScale() {
        MapActivity activity = openMap();
        activity.findViewById(R.id.layer).performClick();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LayerListActivity.class.getName(), started.intent.getComponent().getClassName());
        // The layer list is started for result with request code 10 and gets the current map scale
        // as an extra.
        assertEquals(10, started.requestCode);
        assertEquals(activity.getMapView().getViewport().getMapScale(),
                started.intent.getDoubleExtra("de.garverex.intent.extra.scale", -1), 1e-6);
        // a task without searches has no search button
        assertEquals(View.GONE, activity.findViewById(R.id.search).getVisibility());
    }

    /** Drags a map section (pixels x0,y0 to x1,y1) with the draw menu's tool; the map zooms to it. */
    private static Envelope drawSection(MapActivity activity, int x0, int y0, int x1, int y1) {
        MapView mapView = activity.getMapView();
        // Item 0 of the draw menu is the section tool.
        activity.findViewById(R.id.drawMenuButton).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(0);
        ShadowLooper.idleMainLooper();

        // The drag's corner coordinates are taken before the drag, because the map zooms
        // afterwards and the same pixels would then map elsewhere.
        Coordinate a = mapView.getViewport().toCoordinate(new android.graphics.Point(x0, y0));
        Coordinate b = mapView.getViewport().toCoordinate(new android.graphics.Point(x1, y1));
        long t = SystemClock.uptimeMillis();
        // Down, a move to the midpoint, a move to the end and up, 50 ms apart, all sharing the
        // down time t.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x1, y1, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x1, y1, 0));
        Envelope drawn = new Envelope(a, b);
        // Waits until the shown width is below three times the drawn width, meaning the map has
        // zoomed to the section.
        MapTestSupport.await(() -> mapView.getViewport().getEnvelope().getWidth() < drawn.getWidth() * 3);
        return drawn;
    }

    @Test
    public void drawnSectionIsZoomedToAndReturnedAsImportRectangle() {
        ActivityController<MapActivity> controller = MapTestSupport.open(null);
        // A calling activity is set before setup; the test then expects the accept menu to finish
        // with RESULT_OK and an import rectangle.
        shadowOf(controller.get()).setCallingActivity(new ComponentName(RuntimeEnvironment.getApplication(), "modules"));
        MapActivity activity = controller.setup().get();
        MapView mapView = activity.getMapView();
        MapTestSupport.await(() -> mapView.getViewport().getEnvelope().intersects(MapTestSupport.INITIAL_VIEW));

        Envelope drawn = drawSection(activity, 60, 80, 160, 200);
        Envelope shown = mapView.getViewport().getEnvelope();
        assertTrue(shown + " " + drawn, shown.contains(drawn));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_map_accept));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        double[] rect = shadowOf(activity).getResultIntent().getDoubleArrayExtra("de.garverex.map.importrectangle");
        assertEquals(4, rect.length);
        // The array holds x, y, x, y, so the Envelope, whose constructor takes x1, x2, y1, y2, is
        // built from indexes 0, 2, 1, 3.
        assertTrue(new Envelope(rect[0], rect[2], rect[1], rect[3]).contains(drawn));
    }

    @Test
    public void importModeShowsTheStoredSectionAndALongPressRemovesIt() {
        ActivityController<MapActivity> controller = MapTestSupport.open(null);
        MapActivity activity = controller.get();
        shadowOf(activity).setCallingActivity(new ComponentName(RuntimeEnvironment.getApplication(), "modules"));
        Envelope stored = new Envelope(501000, 502000, 5541000, 5541500);
        // The saved envelope and IMPORT mode are set before setup; accept then returns the stored
        // rectangle unchanged.
        app.dataimport.ImportEnvelopeStore.saveImportEnvelope(activity, stored);
        app.util.ConnectionManager.setMode(activity, "map.0", app.util.ConnectionManager.ConnectionMode.IMPORT);
        controller.setup();

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_map_accept));
        double[] rect = shadowOf(activity).getResultIntent().getDoubleArrayExtra("de.garverex.map.importrectangle");
        assertEquals(stored, new Envelope(rect[0], rect[2], rect[1], rect[3]));

        // The DRAW_RECT layer is fetched before the long press, which must take it out of map.0's
        // overlays and toast map_section_removed.
        overlay.GeometryOverlay section = activity.getMapView().getRenderingManager().getOrCreateLayer("DRAW_RECT", null);
        assertTrue(activity.findViewById(R.id.drawMenuButton).performLongClick());
        assertFalse(overlay.GeometryOverlay.getOverlays("map.0").contains(section));
        assertEquals(activity.getString(R.string.map_section_removed), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Clears the mode so later tests do not start in IMPORT.
        app.util.ConnectionManager.setMode(activity, "map.0", null);
    }

    @Test
    public void locateMarksTheFixAndCentresTheMap() {
        ActivityController<MapActivity> controller = MapTestSupport.open(null);
        // GPS is enabled before setup.
        MapTestSupport.enableGps();
        MapActivity activity = controller.setup().get();
        MapView mapView = activity.getMapView();
        Coordinate target = new Coordinate(530000, 5600000);

        activity.findViewById(R.id.locate).performClick();
        MapTestSupport.simulate(MapTestSupport.location(target, 1f));

        MapTestSupport.await(() -> mapView.getViewport().getEnvelope().contains(target));
        assertTrue(mapView.getViewport().getEnvelope().contains(target));
        // The TRACK_POINT layer holds the fix as its single coordinate.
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
        // Accuracy 8 instead of 1: the map keeps the progress dialog open with its positive button
        // and marks nothing until that button is clicked.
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
        // Sends the zhd receiver's point broadcast with easting, northing, hdop and 0.5 for xrms
        // and yrms, then idles the looper so receivers run before the method returns.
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
        // The model and both preferences are set before the map is built; key_GnssLocationProvider
        // gets 5.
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
        // While tracking has a fix, the locate button's background is green.
        assertEquals(android.graphics.Color.GREEN, ((android.graphics.drawable.ColorDrawable) locate.getBackground()).getColor());

        // a no-fix (HDOP above 5) carries no position: the mark stays, a warning, tracking goes on
        zhdFix(531000, 5601000, 6f);
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains(ctx.getString(R.string.no_location_data_pdop)));
        marked = activity.getMapView().getRenderingManager().getOrCreateLayer("TRACK_POINT", null).toCoordinateArray();
        assertEquals(1, marked.length);
        // After the no-fix the mark keeps the first fix's x of 530000.
        assertEquals(530000, marked[0].x, 1e-6);

        zhdFix(530010, 5600010, 1f);
        marked = activity.getMapView().getRenderingManager().getOrCreateLayer("TRACK_POINT", null).toCoordinateArray();
        // The next good fix moves the mark to 530010, which shows tracking went on.
        assertEquals(530010, marked[0].x, 1e-6);
    }

    @Test
    public void rotationKeepsTheExtentAndReopeningShowsTheLastOne() {
        ActivityController<MapActivity> controller = MapTestSupport.open(null).setup();
        MapView mapView = controller.get().getMapView();
        MapTestSupport.await(() -> mapView.getViewport().getEnvelope().intersects(MapTestSupport.INITIAL_VIEW));
        double initial = mapView.getViewport().getEnvelope().getWidth();
        ((ZoomControls) controller.get().findViewById(R.id.zoomControls)).getChildAt(1).performClick();
        MapTestSupport.await(() -> mapView.getViewport().getEnvelope().getWidth() < initial / 1.05);
        // A copy, so the extent from before recreate is kept for the comparisons.
        Envelope zoomed = new Envelope(mapView.getViewport().getEnvelope());

        // recreate destroys and rebuilds the activity with saved state, as a rotation does; the
        // same threshold wait then confirms the zoomed extent came back.
        controller.recreate();
        MapView rotated = controller.get().getMapView();
        MapTestSupport.await(() -> rotated.getViewport().getEnvelope().getWidth() < initial / 1.05);
        assertEquals(zoomed.centre().x, rotated.getViewport().getEnvelope().centre().x, 1);
        assertEquals(zoomed.getWidth(), rotated.getViewport().getEnvelope().getWidth(), 1);
        // Tears the map down fully, leaving its last extent for the next new map.
        controller.pause().stop().destroy();

        // a new map (no saved state) starts where the last one was left
        MapActivity reopened = org.robolectric.Robolectric.buildActivity(MapActivity.class).setup().get();
        MapView again = reopened.getMapView();
        MapTestSupport.await(() -> again.getViewport().getEnvelope().getWidth() < initial / 1.05);
        assertEquals(zoomed.centre().x, again.getViewport().getEnvelope().centre().x, 1);
        assertEquals(zoomed.getWidth(), again.getViewport().getEnvelope().getWidth(), 1);
    }

    @Test
    public void progressShowsWhileALayerRenders() throws Exception {
        // A socket on a free port that never calls accept, so the WMS request gets no answer and
        // the layer keeps rendering.
        java.net.ServerSocket silent = new java.net.ServerSocket(0);
        ActivityController<MapActivity> controller = MapTestSupport.openWith(null, de.garverex.android.map.render.RenderWmsTest
                .wms("a", "http://127.0.0.1:" + silent.getLocalPort() + "/wms", "1.1.1", "EPSG:25832", "dop"));
        MapActivity activity = controller.setup().get();
        View progress = activity.findViewById(R.id.progressBar);
        try {
            // the layer waits for a server that takes no request
            MapTestSupport.await(() -> progress.getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, progress.getVisibility());
        } finally {
            silent.close();
        }
        // Closing the socket ends the request; the progress view then becomes INVISIBLE, not GONE,
        // within 20 s.
        MapTestSupport.await(() -> progress.getVisibility() != View.VISIBLE, 20000);
        assertEquals(View.INVISIBLE, progress.getVisibility());
        // the next rendering (zoom) fails on the closed server and its error goes to a dialog.
        // Only online: an OFFLINE mode left in ConnectionManager by an earlier test makes the WMS
        // layer dirty, and a dirty layer's error is dropped (storeTask resets the mode). The first
        // rendering's error is not awaited: a rendering cancelled by a newer one reports nothing.
        ((ZoomControls) activity.findViewById(R.id.zoomControls)).getChildAt(1).performClick();
        // Polls until an alert dialog exists, because the failed rendering reports from another
        // thread.
        MapTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(error);
        String message = shadowOf(error).getMessage().toString();
        // The message names layer "a" from the wms definition above.
        assertTrue(message, message.contains("Error retrieving data for layer a (a)"));
    }

    @Test
    public void infoButtonShowsTheHintsAndALongPressTheirToast() {
        MapActivity activity = openMap();
        // Waits until the map is no longer busy before the info button is used.
        MapTestSupport.await(() -> !activity.getMapView().isBusy());
        activity.findViewById(R.id.infoButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.map_hints),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        activity.findViewById(R.id.infoButton).performLongClick();
        assertEquals(activity.getString(R.string.map_hints), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchShowsTheLastResultsAndZoomsToTheChosenOne() throws Exception {
        MapActivity activity = openMap();
        View search = activity.findViewById(R.id.search);
        search.performClick();
        // With no search definition and no stored results, the first click only toasts.
        assertEquals(activity.getString(R.string.no_search_definition), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // A stored last result makes the same button open SearchResultActivity with request code
        // 1. The entry is removed in finally so it cannot reach other tests that use map.0.
        app.util.AttributeRegistry.getOrCreate("map.0").setAttribute("de.garverex.search.last_result", java.util.Arrays.asList("hit"));
        try {
            search.performClick();
        } finally {
            app.util.AttributeRegistry.getOrCreate("map.0").remove("de.garverex.search.last_result");
        }
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(de.garverex.android.map.ui.SearchResultActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);

        android.content.Intent result = new android.content.Intent()
                .putExtra("de.garverex.search.result.geometry", new org.locationtech.jts.io.WKTReader().read("POINT (20050 30050)"))
                .putExtra("de.garverex.search.result.scale", 1000);
        // Returns a point geometry and scale 1000 with result code 5; the map must then zoom so
        // the point is in view.
        shadowOf(activity).receiveResult(started.intent, 5, result);
        MapView mapView = activity.getMapView();
        Coordinate target = new Coordinate(20050, 30050);
        overlay.GeometryOverlay marked = mapView.getRenderingManager().getOrCreateLayer("SEARCH_RESULT", null);
        MapTestSupport.await(() -> mapView.getViewport().getEnvelope().contains(target));
        assertTrue(mapView.getViewport().getEnvelope().contains(target));
        // the mark blinks on the zoom's thread (its check: MapIntentTest); it is let finish
        MapTestSupport.awaitBlinked(marked, 3000);
    }

    @Test
    public void sectionAcrossTheZeroLineKeepsBothSides() throws Exception {
        ActivityController<MapActivity> controller = MapTestSupport.open(null);
        // INITIAL_VIEW is put on the cached task's blackboard before setup, so the map opens on
        // -2000..2000 around the origin.
        app.util.ModelLoader.getCachedTask("map.0").getBlackboard().put("INITIAL_VIEW", new Envelope(-2000, 2000, -2000, 2000));
        MapActivity activity = controller.setup().get();
        MapView mapView = activity.getMapView();
        MapTestSupport.await(() -> mapView.getViewport().getEnvelope().contains(0, 0));
        android.graphics.Point zero = mapView.getViewport().toViewPoint(new Coordinate(0, 0));

        // Drags 50 px to each side and 60 px above and below the origin's pixel, so the section
        // spans zero on both axes.
        Envelope drawn = drawSection(activity, zero.x - 50, zero.y - 60, zero.x + 50, zero.y + 60);

        Envelope shown = mapView.getViewport().getEnvelope();
        assertTrue(drawn.getMinX() < 0 && drawn.getMaxX() > 0);
        assertTrue(shown + " " + drawn, shown.contains(drawn));
    }
}
