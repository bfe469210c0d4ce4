/*
 * Checks how MapActivity handles each map intent action when it arrives as an implicit intent from
 * another screen. Every test first builds its intent with resolved, which asserts that the package
 * manager routes the action to MapActivity. The test then opens the activity through
 * MapTestSupport and checks the outcome a caller or user would see: a result intent with WKT
 * extras, a refusing toast, a moved viewport, a replaced gesture detector, a permission request or
 * growing track layer, or attributes left on the shared board "map.0".
 */
package de.garverex.android.map.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTReader;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.map.ActionType;
import app.map.gesture.SelectionMenuHelper;
import de.garverex.android.map.R;
import de.garverex.android.map.ui.CompoundMapView;
import de.garverex.android.map.ui.MapActivity;
import de.garverex.android.map.ui.MapView;
import overlay.GeometryOverlay;

/** The map intents (de.garverex.intent.action.map.*) as another screen sends them. */
@RunWith(RobolectricTestRunner.class)
public class MapIntentTest {

    /** The manifest hands the action to MapActivity, as the package manager resolves it. */
    private static Intent resolved(ActionType type) {
        // The intent carries only the action; setPackage limits resolution to this app's own
        // manifest.
        Intent intent = new Intent(type.getAction());
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // The action string is the failure message, so a missing intent filter names the action it
        // lacks.
        assertNotNull(type.getAction(), info);
        assertEquals(MapActivity.class.getName(), info.activityInfo.name);
        // Returns the implicit intent, not one with a component set, so MapActivity receives it
        // the way an outside sender would deliver it.
        return intent;
    }

    @Test
    public void geomCapturesTappedPointsAndAcceptReturnsThemAsCollection() throws Exception {
        Intent intent = resolved(ActionType.GEOM);
        // Only the points extra is given, so the result further down must carry the points WKT and
        // neither the line nor the polygon WKT.
        intent.putExtra("de.garverex.intent.extra.geoms.points", 2);
        ActivityController<MapActivity> controller = MapTestSupport.open(intent);
        ShadowActivity shadow = shadowOf(controller.get());
        // Setting a calling activity before setup makes the start look like a request for result,
        // which the result code and result intent checks below depend on.
        shadow.setCallingActivity(new ComponentName(RuntimeEnvironment.getApplication(), "caller"));
        MapActivity activity = controller.setup().get();
        MapView mapView = activity.getMapView();
        assertEquals(activity.getString(R.string.hand_over), activity.getTitle().toString());

        // The expected coordinates are read from the viewport for the same pixels the taps use, so
        // the returned points can be compared to them with a 1e-6 tolerance.
        Coordinate first = mapView.getViewport().toCoordinate(new Point(40, 60));
        Coordinate second = mapView.getViewport().toCoordinate(new Point(200, 300));
        MapTestSupport.tap(mapView, 40, 60);
        MapTestSupport.tap(mapView, 200, 300);

        // clickMenuItem returns true only when the accept item exists and was handled.
        assertTrue(shadow.clickMenuItem(R.id.menu_map_accept));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent data = shadow.getResultIntent();
        Geometry points = new WKTReader().read(data.getStringExtra("de.garverex.intent.extra.geoms.points.wkt"));
        // Two tapped points come back as a GeometryCollection with one member per tap, in tap
        // order.
        assertEquals("GeometryCollection", points.getGeometryType());
        assertEquals(2, points.getNumGeometries());
        assertTrue(points.getGeometryN(0).getCoordinate().equals2D(first, 1e-6));
        assertTrue(points.getGeometryN(1).getCoordinate().equals2D(second, 1e-6));
        assertFalse(data.hasExtra("de.garverex.intent.extra.geoms.line.wkt"));
        assertFalse(data.hasExtra("de.garverex.intent.extra.geoms.polygon.wkt"));
    }

    @Test
    public void geomLineWithOnePointIsRefusedAndTheMapStays() {
        Intent intent = resolved(ActionType.GEOM);
        // A line with a single point is asked for, so accept must be refused after only one tap.
        intent.putExtra("de.garverex.intent.extra.geoms.line", 1);
        ActivityController<MapActivity> controller = MapTestSupport.open(intent);
        ShadowActivity shadow = shadowOf(controller.get());
        shadow.setCallingActivity(new ComponentName(RuntimeEnvironment.getApplication(), "caller"));
        MapActivity activity = controller.setup().get();
        MapTestSupport.tap(activity.getMapView(), 100, 100);

        shadow.clickMenuItem(R.id.menu_map_accept);
        // The refusal leaves the activity running and only shows a toast.
        assertFalse(activity.isFinishing());
        assertEquals("1 point is no line!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showZoomsToTheGeometryAndDrawsTheExtendedSelection() {
        Intent intent = resolved(ActionType.SHOW);
        // A 100 by 100 square whose centre, 20050/30050, is the target the viewport must reach.
        intent.putExtra("de.garverex.intent.extra.geometry.wkt", "POLYGON ((20000 30000, 20100 30000, 20100 30100, 20000 30100, 20000 30000))");
        intent.putExtra("de.garverex.intent.extra.scale", 1000.0);
        // The extended selection maps geometry type names to lists of coordinate arrays; Point and
        // LineString stay empty and Polygon holds one closed ring.
        HashMap<String, List<Coordinate[]>> selection = new HashMap<>();
        selection.put("Point", new ArrayList<>());
        selection.put("LineString", new ArrayList<>());
        List<Coordinate[]> polygons = new ArrayList<>();
        polygons.add(new Coordinate[] {new Coordinate(20000, 30000), new Coordinate(20100, 30000),
                new Coordinate(20100, 30100), new Coordinate(20000, 30000)});
        selection.put("Polygon", polygons);
        intent.putExtra("de.garverex.intent.extra.selection-extended", selection);
        MapActivity activity = MapTestSupport.open(intent).setup().get();
        MapView mapView = activity.getMapView();

        Coordinate target = new Coordinate(20050, 30050);
        // The zoom is applied asynchronously, so the test waits until the envelope contains the
        // centre before asserting.
        MapTestSupport.await(() -> mapView.getViewport().getEnvelope().contains(target));
        Envelope shown = mapView.getViewport().getEnvelope();
        assertTrue(shown.toString(), shown.contains(target));
        // The shown envelope must also lie wholly apart from the initial view, which proves the
        // map moved rather than merely widened.
        assertFalse(shown.intersects(MapTestSupport.INITIAL_VIEW));

        // The extended selection is drawn into the SHOW_SELECTION layer, which is painted onto a
        // bitmap the size of the map view.
        GeometryOverlay overlay = mapView.getRenderingManager().getOrCreateLayer("SHOW_SELECTION", null);
        Bitmap bitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        assertTrue(overlay.draw(mapView.getViewport(), new Canvas(bitmap)));
    }

    @Test
    public void selectStartsTheSelectionTool() {
        Intent intent = resolved(ActionType.MULTISELECT);
        // The selection hit size is passed in dp; MapToolsTest shows how it widens the hit area.
        intent.putExtra("de.garverex.intent.extra.selrectd", 12);
        MapActivity activity = MapTestSupport.open(intent).setup().get();

        // The select action replaces the map's gesture detector with the selection tool's helper.
        assertTrue(activity.getMapView().getGestureDetector() instanceof SelectionMenuHelper);
    }

    @Test
    public void trackAsksForLocationAndFollowsWithLines() {
        MapActivity activity = MapTestSupport.open(resolved(ActionType.TRACK)).setup().get();

        CompoundMapView map = activity.findViewById(R.id.compound_map_view);
        assertTrue(map.trackLines);
        // The track action asks for location permission at start; its request code 4 is replayed
        // to the activity below.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(4, request.requestCode);

        // granted: the deferred tracking starts and each fix extends the track line
        MapTestSupport.enableGps();
        activity.onRequestPermissionsResult(4, request.requestedPermissions,
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        MapTestSupport.simulate(MapTestSupport.location(new Coordinate(530000, 5600000), 1f));
        MapTestSupport.simulate(MapTestSupport.location(new Coordinate(530050, 5600030), 1f));
        // Two fixes give two track coordinates, the second ending at x = 530050.
        Coordinate[] track = activity.getMapView().getRenderingManager().getOrCreateLayer("TRACK_LINES", null).toCoordinateArray();
        assertEquals(2, track.length);
        assertEquals(530050, track[1].x, 0.01);
    }

    /** The track intent with GPS on and the location permission granted. */
    private ActivityController<MapActivity> startTracking() {
        // The open, enable GPS, setup order matters: the provider must be on before the activity
        // starts, and the grant then names fine location directly instead of reading the recorded
        // request.
        ActivityController<MapActivity> controller = MapTestSupport.open(resolved(ActionType.TRACK));
        MapTestSupport.enableGps();
        MapActivity activity = controller.setup().get();
        activity.onRequestPermissionsResult(4, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        return controller;
    }

    @Test
    public void trackKeepsDrawingItsLineAfterARotation() {
        ActivityController<MapActivity> controller = startTracking();
        MapTestSupport.simulate(MapTestSupport.location(new Coordinate(530000, 5600000), 1f));
        MapTestSupport.simulate(MapTestSupport.location(new Coordinate(530050, 5600030), 1f));

        // recreate stands in for a rotation; idling the main looper lets work posted by the new
        // activity run before the next fix.
        controller.recreate();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // The layer is taken from the recreated activity's map view, not the old one.
        GeometryOverlay lines = controller.get().getMapView().getRenderingManager().getOrCreateLayer("TRACK_LINES", null);
        // The count after recreation is the baseline, so the test only requires the next fix to
        // add exactly one coordinate.
        int before = lines.toCoordinateArray().length;
        MapTestSupport.simulate(MapTestSupport.location(new Coordinate(530100, 5600060), 1f));

        Coordinate[] track = lines.toCoordinateArray();
        assertEquals(before + 1, track.length);
        assertEquals(530100, track[track.length - 1].x, 0.01);
    }

    @Test
    public void trackGoesOnAfterGpsIsSwitchedOffAndOn() {
        MapActivity activity = startTracking().get();
        MapTestSupport.simulate(MapTestSupport.location(new Coordinate(530000, 5600000), 1f));

        android.location.LocationManager lm = (android.location.LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE);
        // Disabling and re-enabling the GPS provider must not end tracking; the following fix
        // still extends the line to two coordinates.
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        MapTestSupport.simulate(MapTestSupport.location(new Coordinate(530050, 5600030), 1f));

        Coordinate[] track = activity.getMapView().getRenderingManager().getOrCreateLayer("TRACK_LINES", null).toCoordinateArray();
        assertEquals(2, track.length);
        assertEquals(530050, track[1].x, 0.01);
    }

    @Test
    public void plainStartShowsTheInitialViewWithoutTool() {
        // A null intent is a plain launch with no action.
        MapActivity activity = MapTestSupport.open(null).setup().get();
        MapView mapView = activity.getMapView();
        MapTestSupport.await(() -> mapView.getViewport().getEnvelope().intersects(MapTestSupport.INITIAL_VIEW));
        assertTrue(mapView.getViewport().getEnvelope().intersects(MapTestSupport.INITIAL_VIEW));
        // A plain start requests no permission and keeps the normal gesture detector.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertFalse(activity.getMapView().getGestureDetector() instanceof SelectionMenuHelper);
    }

    @Test
    public void zoomFeatureGoesThroughTheBoardAndLeavingStoresTheEnvelope() {
        Intent intent = resolved(ActionType.ZOOM_FEATURE);
        intent.putExtra("de.garverex.intent.extra.geometry.wkt", "POINT (20050 30050)");
        intent.putExtra("de.garverex.intent.extra.scale", 1000.0);
        // Only create runs here, so the board can be inspected before the activity starts.
        ActivityController<MapActivity> controller = MapTestSupport.open(intent).create();
        app.util.AttributeMap board = app.util.AttributeRegistry.getOrCreate("map.0");
        assertEquals(Boolean.TRUE, board.getAttribute("de.garverex.board.markgeom"));
        // The scale extra is the double 1000.0, but the board holds it as the Integer 1000, which
        // is what this comparison needs.
        assertEquals(1000, board.getAttribute("de.garverex.board.scale"));

        // The rest of the lifecycle then runs, and the marked point is shown in the SEARCH_RESULT
        // layer.
        MapView mapView = controller.start().postCreate(null).resume().visible().get().getMapView();
        GeometryOverlay marked = mapView.getRenderingManager().getOrCreateLayer("SEARCH_RESULT", null);
        // The marked feature must blink within the 15000 limit, and by then the viewport contains
        // the point.
        assertTrue(MapTestSupport.awaitBlinked(marked, 15000));
        assertTrue(mapView.getViewport().getEnvelope().contains(new Coordinate(20050, 30050)));
        // The geometry attribute is absent from the board by this stage.
        assertNull(board.getAttribute("de.garverex.board.geometry"));

        // Pausing writes the current viewport envelope to the board's lastenvelope attribute.
        controller.pause();
        assertEquals(mapView.getViewport().getEnvelope(), board.getAttribute("de.garverex.board.lastenvelope"));
        // The board outlives the activity, so the stored envelope is removed to keep it from
        // affecting later tests.
        board.remove("de.garverex.board.lastenvelope");
    }
}
