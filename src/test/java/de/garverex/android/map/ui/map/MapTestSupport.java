/*
 * Test helpers that build MapActivity under Robolectric and drive it the way a user would. open
 * calls storeTask before it builds the activity, which caches a fresh task under map.0 and clears
 * the remembered envelope and the connection mode, so every test starts from the same map. Callers
 * can then change that cached task (openWith, enableGps) before they call setup on the returned
 * controller. The GPS helpers turn planar task coordinates into WGS84 fixes and back with
 * LocationTransformer. The tap, press and simulate helpers drain the main looper after they act,
 * and await polls a condition while idling the looper so that work from the map's own threads can
 * post its results.
 */
package de.garverex.android.map.ui.map;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.locationtech.jts.geom.Envelope;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import app.util.ModelLoader;
import de.garverex.android.map.ui.MapActivity;
import de.garverex.riwajump.model.LayerManagerModel;
import de.garverex.riwajump.model.TaskModel;
import de.garverex.riwajump.model.layerable.CategoryModel;

/** Opens the map the way the app does (reset, cached task map.0, MapActivity) and touches it. */
public final class MapTestSupport {
    /**
     * A 4000 by 4000 start extent in the task's planar units; storeTask puts a copy of it on each
     * new task's blackboard.
     */
    static final Envelope INITIAL_VIEW = new Envelope(500000, 504000, 5540000, 5544000);

    private MapTestSupport() {
    }

    /** Caches an empty task with an initial view under map.0, as the module loading does. */
    public static void storeTask() {
        // The reset runs before the new task is cached, so the activity built afterwards reads the
        // task stored below under map.0.
        MapActivity.reset();
        TaskModel task = new TaskModel();
        LayerManagerModel layers = new LayerManagerModel();
        // An empty root category gives the layer manager a tree with no layers, so the plain map
        // has nothing to render.
        layers.setRootcat(new CategoryModel());
        task.setLayerManager(layers);
        // The copy constructor means a change to the task's envelope never reaches the shared
        // INITIAL_VIEW constant.
        task.getBlackboard().put("INITIAL_VIEW", new Envelope(INITIAL_VIEW));
        // map.0 is the key that all the other helpers here and the tests use to reach this cached
        // task.
        ModelLoader.storeTask(RuntimeEnvironment.getApplication(), "map.0", task);
        // a map left by an earlier test would be shown again; the connection mode is the start's
        app.util.AttributeRegistry.getOrCreate("map.0").remove("de.garverex.board.lastenvelope");
        app.util.ConnectionManager.setMode(RuntimeEnvironment.getApplication(), "map.0", null);
    }

    /**
     * Caches a fresh task and builds the activity without creating it, so callers can change the
     * task or the environment before setup. A null intent becomes an explicit intent for
     * MapActivity, and an intent with only an action keeps its action and extras but gets
     * MapActivity as its target.
     */
    static ActivityController<MapActivity> open(Intent intent) {
        storeTask();
        if (intent == null) {
            intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class);
        } else if (intent.getComponent() == null) {
            intent.setClass(RuntimeEnvironment.getApplication(), MapActivity.class);
        }
        return Robolectric.buildActivity(MapActivity.class, intent);
    }

    /** The map on a task with the given layers (as the render tests store them), showing 0..400 x 0..300. */
    static ActivityController<MapActivity> openWith(Intent intent, de.garverex.riwajump.model.layerable.AbstractLayerableModel... layers) {
        ActivityController<MapActivity> controller = open(intent);
        // This runs after open and before setup, so the activity reads this task with the given
        // layers in place of the empty one that open cached.
        de.garverex.android.map.render.MapHost.storeTask(layers).getBlackboard().put("INITIAL_VIEW", new Envelope(0, 400, 0, 300));
        return controller;
    }

    /**
     * The device's GPS as the map reads it: permission granted, GPS feature and provider on, the
     * task in ETRS89 / UTM 32N (fixes are transformed by the local data store).
     */
    public static void enableGps() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The permission, the GPS feature and the enabled provider are each set on the Robolectric
        // shadows, and all three are in place before any activity starts listening.
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        org.robolectric.Shadows.shadowOf(app.getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_LOCATION_GPS, true);
        android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        org.robolectric.Shadows.shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        // Tests call this after open, because it changes the task that open cached, and before
        // setup. The CRS is stored as a code string on the blackboard.
        ModelLoader.getCachedTask("map.0").getBlackboard().put("CRS", "25832");
    }

    /** A WGS84 fix of the internal GPS. */
    static android.location.Location location(double lon, double lat, float accuracy) {
        android.location.Location location = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLongitude(lon);
        location.setLatitude(lat);
        location.setAccuracy(accuracy);
        // Both timestamps are taken when the fix is built, so a fix that is built now and
        // simulated later still carries the earlier time.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** A WGS84 fix at the given point of the task's coordinates. */
    public static android.location.Location location(org.locationtech.jts.geom.Coordinate planar, float accuracy) {
        // The fix at 0,0 is only there to construct the transformer. transformCoordinate reads the
        // planar point in 25832 and returns x as longitude and y as latitude, and a real fix with
        // the same accuracy is built from them.
        org.locationtech.jts.geom.Coordinate lonLat = new app.gnss.LocationTransformer(location(0, 0, accuracy), true)
                .transformCoordinate(RuntimeEnvironment.getApplication(), planar, 25832);
        return location(lonLat.x, lonLat.y, accuracy);
    }

    public static void simulate(android.location.Location location) {
        android.location.LocationManager lm = (android.location.LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE);
        // The shadow hands the fix to the registered listeners, and idling the main looper runs
        // what they posted before this method returns.
        org.robolectric.Shadows.shadowOf(lm).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    /** The fix in the task's coordinates, as the map receives it. */
    static org.locationtech.jts.geom.Coordinate planar(android.location.Location location) {
        // This is the forward direction of the same transformer, so a fix made by
        // location(Coordinate, float) comes back at its planar point up to rounding. Tests compare
        // against this value rather than against their input.
        return new app.gnss.LocationTransformer(location, true)
                .transformLocation(RuntimeEnvironment.getApplication(), 25832).getCoordinate();
    }

    /**
     * Waits for the first rendering (its bitmap reaches the view) and draws a frame as
     * the screen does: geonotes and unsynced survey points are drawn (and hit-tested) with it.
     */
    public static void awaitRendered(MapActivity activity) {
        de.garverex.android.map.ui.MapView view = activity.getMapView();
        await(() -> {
            try {
                // the bitmap a finished rendering hands to the view
                java.lang.reflect.Field image = de.garverex.android.map.ui.MapView.class.getDeclaredField("mapImage");
                image.setAccessible(true);
                // Rendering counts as finished only when a bitmap is set and the view is no longer
                // busy.
                return image.get(view) != null && !view.isBusy();
            } catch (ReflectiveOperationException e) {
                // A missing field fails the test at once with an AssertionError, so it never
                // spends the full five seconds waiting.
                throw new AssertionError(e);
            }
        });
        // The view must already be laid out, because Bitmap.createBitmap throws when the width or
        // height is zero.
        view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888)));
    }

    /**
     * Waits through the blinking of a found geometry on the zoom's thread (shown, hidden, shown,
     * hidden, 500 ms each), so it touches no later test's overlays.
     */
    static boolean awaitBlinked(overlay.GeometryOverlay marked, long millis) {
        // The counters are one-element arrays so the lambda can change them. A change counts each
        // time the overlay flips between empty and non-empty, starting from empty.
        int[] changes = {0};
        boolean[] shown = {false};
        await(() -> {
            if (shown[0] != marked.toCoordinateArray().length > 0) {
                shown[0] = !shown[0];
                changes[0]++;
            }
            // For example, the states on, off, on, off after an empty start give four changes, and
            // the wait ends early.
            return changes[0] >= 4;
        }, millis);
        // Returns false when time ran out before four flips, so the caller decides whether to
        // assert.
        return changes[0] >= 4;
    }

    /** The running tool's action mode (the fragment keeps it). */
    public static androidx.appcompat.view.ActionMode actionMode(MapActivity activity) throws Exception {
        // Reads MapFragment's private field on every call, so callers see the mode that is current
        // after their last action.
        java.lang.reflect.Field field = de.garverex.android.map.ui.MapFragment.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        return (androidx.appcompat.view.ActionMode) field.get(activity.getMapFragment());
    }

    public static void press(androidx.appcompat.view.ActionMode mode, int itemId) {
        // The test fails when the menu does not perform the item. The idle then runs whatever the
        // item posted.
        org.junit.Assert.assertTrue(mode.getMenu().performIdentifierAction(itemId, 0));
        ShadowLooper.idleMainLooper();
    }

    /** A tap on a point of the map's coordinates. */
    public static void tapAt(de.garverex.android.map.ui.MapView mapView, double x, double y) throws Exception {
        // Converts with the current viewport, so the tap hits the same map point at any zoom;
        // rounding to whole pixels can move it by up to half a pixel.
        android.graphics.Point p = mapView.getViewport().toViewPoint(new org.locationtech.jts.geom.Coordinate(x, y));
        tap(mapView, p.x, p.y);
    }

    /** A finger down and up at one spot. */
    static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        // The same downTime joins both events into one gesture, and the 50 ms press is far below
        // the platform's default long-press timeout.
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        // Both events come from MotionEvent's pool and go back to it once they have been
        // dispatched.
        down.recycle();
        up.recycle();
        ShadowLooper.idleMainLooper();
    }

    /** Waits (up to 5 s) for work the map does on its own threads. */
    public static void await(BooleanSupplier condition) {
        // Never fails by itself, so callers assert the condition again after it returns.
        await(condition, 5000);
    }

    static void await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // Checks first, so a condition that is already true costs no sleep. Each round then idles
        // the main looper so results posted from other threads are delivered, and sleeps for 10
        // ms.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt restores the flag and ends the wait early without failing.
                Thread.currentThread().interrupt();
                return;
            }
        }
        // A final idle runs anything posted after the last check, also when the time has run out.
        ShadowLooper.idleMainLooper();
    }
}
