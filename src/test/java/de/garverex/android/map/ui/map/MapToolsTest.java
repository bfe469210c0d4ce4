/*
 * Starts each tool from the map menu on a Robolectric MapActivity, then drives it with taps, touch
 * sequences and action-mode buttons. It checks overlay layers, the info text, toasts, the action
 * mode's tag and activities started for result. Most tests open the map on a parcels layer through
 * openParcels, which stores the features locally before setup and waits for rendering so hit tests
 * can find them. Geonote tests first create the tables and insert a note at 350/250. tapAt takes
 * map coordinates inside the parcels or on the note, while tap takes view pixels.
 */
package de.garverex.android.map.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTReader;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import action.MenuTag;
import app.util.ConnectionManager;
import de.garverex.android.feature.Feature;
import de.garverex.android.map.render.RenderVectorLayerTest;
import de.garverex.android.map.ui.FeatureInfoDialogFragment;
import de.garverex.riwajump.model.style.BasicStyleModel;
import de.garverex.riwajump.model.style.TextStyleModel;
import overlay.GeometryOverlay;

import de.garverex.android.map.R;
import de.garverex.android.map.geonotes.Geonotes;
import de.garverex.android.map.ui.MapActivity;
import de.garverex.android.map.ui.MapView;
import de.garverex.android.map.ui.ObrovexActivity;

/** The tools of the map menu, started from their items and used by tapping the map. */
@RunWith(RobolectricTestRunner.class)
public class MapToolsTest {

    @Test
    public void measureAddsTappedPointsAndShowsTheLength() {
        MapActivity activity = MapTestSupport.open(null).setup().get();
        MapView mapView = activity.getMapView();
        // Idling the main looper after the click lets the tool finish its setup before any tap.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_map_measure));
        ShadowLooper.idleMainLooper();

        MapTestSupport.tap(mapView, 50, 100);
        MapTestSupport.tap(mapView, 250, 100);

        // Each tap adds one vertex to LINE_MEASURE; taps 200 px apart give two distinct vertices,
        // so their distance is positive.
        Coordinate[] line = mapView.getRenderingManager().getOrCreateLayer("LINE_MEASURE", null).toCoordinateArray();
        assertEquals(2, line.length);
        // The length text shown in mapinfo must not be empty; the text itself is the failure
        // message.
        String info = ((TextView) activity.findViewById(R.id.mapinfo)).getText().toString();
        assertFalse(info, info.isEmpty());
        assertTrue(line[0].distance(line[1]) > 0);
    }

    @Test
    public void geonoteToolOpensTheGeonoteEditorAtTheTappedPoint() throws Exception {
        MapActivity activity = MapTestSupport.open(null).setup().get();
        MapView mapView = activity.getMapView();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_map_geonote));
        ShadowLooper.idleMainLooper();
        // The geonote tool sets the title to ask for a target tap.
        assertEquals(activity.getString(R.string.tap_on_target), activity.getTitle().toString());

        // The expected coordinate is read for the same pixel the tap uses.
        Coordinate tapped = mapView.getViewport().toCoordinate(new Point(120, 140));
        MapTestSupport.tap(mapView, 120, 140);
        // the tap does not wait for the pause; the tool closes after it
        assertNotNull(MapTestSupport.actionMode(activity));
        // Idling 1500 ms of looper time lets the tool's delayed close run, after which no action
        // mode remains.
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNull(MapTestSupport.actionMode(activity));

        // The editor is started for result with request code 31 and mode 1, given the tapped point
        // as WKT; the info tool instead opens an existing note with mode 2 and its fid.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ObrovexActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(31, started.requestCode);
        assertEquals(1, started.intent.getIntExtra("de.garverex.intent.extra.mode", 0));
        Geometry point = new WKTReader().read(started.intent.getStringExtra("de.garverex.intent.extra.geometry.wkt"));
        assertTrue(point.getCoordinate().equals2D(tapped, 1e-6));
    }

    @Test
    public void geonoteMoveStoresTheTappedPosition() throws Exception {
        android.content.Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        Geonotes.createTables(ctx);
        // The note is stored at map coordinate 350/250 and its id is kept to look it up after the
        // move.
        String id = Geonotes.note(ctx, "Schacht", 350, 250, System.currentTimeMillis());
        MapActivity activity = openParcels(RenderVectorLayerTest.parcels());
        MapView mapView = activity.getMapView();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_map_geonote));
        ShadowLooper.idleMainLooper();
        ActionMode mode = MapTestSupport.actionMode(activity);

        // select the note, then move it to the next tap
        MapTestSupport.press(mode, R.id.menu_note_menus);
        MapTestSupport.tapAt(mapView, 350, 250);
        assertTrue(((MenuTag) mode.getTag()).getValue() instanceof Feature);
        MapTestSupport.press(mode, R.id.menu_note_move);
        Coordinate target = mapView.getViewport().toCoordinate(new Point(60, 70));
        // After move is pressed, the next tap at pixel 60/70 gives the note's new position.
        MapTestSupport.tap(mapView, 60, 70);

        app.obrovex.ObrovexStore store = new app.obrovex.ObrovexStore();
        // The store is polled until the note's geometry equals the target, since the write is not
        // complete when the tap returns.
        MapTestSupport.await(() -> store.findObrovex(ctx, "map.0", id).getGeometry().getCoordinate().equals2D(target, 1e-6));
        assertTrue(store.findObrovex(ctx, "map.0", id).getGeometry().getCoordinate().equals2D(target, 1e-6));
    }

    /** The map on the parcels 100..200 x 100..200 (nr 1, art A) and 250..300 x 100..150 (nr 2, art B), drawn. */
    private static MapActivity openParcels(de.garverex.riwajump.model.layerable.LayerModel parcels) {
        org.robolectric.android.controller.ActivityController<MapActivity> controller = MapTestSupport.openWith(null, parcels);
        // offline: the layer is read from the local data store
        new RenderVectorLayerTest().storeFeatures();
        MapActivity activity = controller.setup().get();
        // Hit tests need the rendered features, so the activity is returned only after rendering
        // has finished.
        MapTestSupport.awaitRendered(activity);
        return activity;
    }

    @Test
    public void measureMarkerSnapsToTheParcelCorner() throws Exception {
        MapActivity activity = openParcels(RenderVectorLayerTest.parcels());
        MapView mapView = activity.getMapView();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_map_measure));
        ShadowLooper.idleMainLooper();

        // the marker stands 60 dp above the finger; it is dragged 3 px beside the corner and held
        Point corner = mapView.getViewport().toViewPoint(new Coordinate(100, 100));
        // The lift is 60 dp in pixels; at density 2 it is 120 px, so the finger at corner.y + 123
        // puts the marker at corner.y + 3.
        int lift = (int) android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, 60,
                activity.getResources().getDisplayMetrics());
        int x = corner.x + 3;
        int y = corner.y + 3 + lift;
        long t = SystemClock.uptimeMillis();
        // The finger lands 40 px below its end position and moves up in two steps, at 50 ms and
        // 100 ms.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y + 40, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y + 20, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y, 0));
        // The real sleep plus the up's event time, 350 ms after the last move, make this a hold
        // rather than a quick release.
        Thread.sleep(320);
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 450, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();

        Coordinate[] line = mapView.getRenderingManager().getOrCreateLayer("LINE_MEASURE", null).toCoordinateArray();
        // A single vertex is placed, snapped exactly onto the parcel corner 100/100 though the
        // marker was 3 px off on both axes.
        assertEquals(1, line.length);
        assertTrue(line[0].toString(), line[0].equals2D(new Coordinate(100, 100), 1e-6));
    }

    @Test
    public void multiSelectionCollectsTappedFeaturesAndDeletesTheGeonote() throws Exception {
        android.content.Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        Geonotes.createTables(ctx);
        Geonotes.note(ctx, "Schacht", 350, 250, System.currentTimeMillis());
        MapActivity activity = openParcels(RenderVectorLayerTest.parcels());
        MapView mapView = activity.getMapView();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_map_multi_select));
        ShadowLooper.idleMainLooper();
        ActionMode mode = MapTestSupport.actionMode(activity);
        GeometryOverlay selection = mapView.getRenderingManager().getOrCreateLayer("MULTI_SELECTION", null);

        // One tap inside each parcel gives two selection entries in MULTI_SELECTION.
        MapTestSupport.tapAt(mapView, 150, 150);
        MapTestSupport.tapAt(mapView, 275, 125);
        assertEquals(2, selection.toCoordinateArray().length);
        // Deselect leaves only parcel nr 1 in the tag's list, and the layer drops to one entry.
        MapTestSupport.press(mode, R.id.menu_multi_deselect);
        List<?> selected = (List<?>) ((MenuTag) mode.getTag()).getValue();
        assertEquals(1, selected.size());
        assertEquals(1, ((Number) ((Feature) selected.get(0)).getAttribute("nr")).intValue());
        assertEquals(1, selection.toCoordinateArray().length);
        // 50/250 lies outside both parcels and away from the note, so nothing is found and the
        // selection is unchanged.
        MapTestSupport.tapAt(mapView, 50, 250);
        assertEquals(activity.getString(R.string.found_nothing), ShadowToast.getTextOfLatestToast());
        // Tapping the note adds it, so the list holds parcel 1 and the geonote.
        MapTestSupport.tapAt(mapView, 350, 250);
        assertEquals(2, ((List<?>) ((MenuTag) mode.getTag()).getValue()).size());

        // the geonote goes, the parcel is no geonote or survey point and stays
        MapTestSupport.press(mode, R.id.menu_multi_delete);
        // Delete removes the geonote from the store but not the parcel, which raises the
        // could-not-be-deleted toast; the selection layer is emptied.
        assertEquals(0, new app.obrovex.ObrovexStore().countGeonotes(ctx));
        assertEquals(activity.getString(R.string.feature_could_not_be_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(0, selection.toCoordinateArray().length);
    }

    @Test
    public void infoToolShowsTheTooltipOfTheTappedParcel() throws Exception {
        de.garverex.riwajump.model.layerable.LayerModel parcels = RenderVectorLayerTest.parcels();
        TextStyleModel tooltip = new TextStyleModel();
        // The tooltip expression reads the parcel's art attribute; it is attached to the style
        // used at scale 1000.
        tooltip.setStrText("str(\"art\")");
        tooltip.setEnabled(true);
        ((BasicStyleModel) parcels.getStyleCollectionByScale(1000).getStyle(BasicStyleModel.class)).setTooltipStyle(tooltip);
        MapActivity activity = openParcels(parcels);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_map_info));
        ShadowLooper.idleMainLooper();

        MapTestSupport.tapAt(activity.getMapView(), 275, 125);

        androidx.fragment.app.DialogFragment info = (androidx.fragment.app.DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("featureInfo");
        assertTrue(info instanceof FeatureInfoDialogFragment);
        List<String> texts = new java.util.ArrayList<>();
        collectTexts(info.getDialog().getWindow().getDecorView(), texts);
        // Every text view in the dialog is collected, and the texts must include Flurstücke and B,
        // the art of parcel 2 at 275/125.
        assertTrue(texts.toString(), texts.contains("Flurstücke") && texts.contains("B"));
    }

    @Test
    public void infoToolOpensASingleGeonoteInItsEditor() throws Exception {
        android.content.Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        Geonotes.createTables(ctx);
        String id = Geonotes.note(ctx, "Schacht", 350, 250, System.currentTimeMillis());
        MapActivity activity = openParcels(RenderVectorLayerTest.parcels());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_map_info));
        ShadowLooper.idleMainLooper();

        // Tapping only the note makes the info tool skip the dialog and open the note's editor
        // directly.
        MapTestSupport.tapAt(activity.getMapView(), 350, 250);

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ObrovexActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(31, started.requestCode);
        // Mode 2 and the note's fid, in contrast to mode 1 and a WKT point for a new note.
        assertEquals(2, started.intent.getIntExtra("de.garverex.intent.extra.mode", 0));
        assertEquals(id, started.intent.getStringExtra("de.garverex.intent.extra.fid"));
    }

    @Test
    public void selectionHitSizeIsTheIntentsOrTwoDp() throws Exception {
        // the select intent's selrectd (10 dp) reaches parcel 1 from a tap 6 px beside it
        android.content.Intent select = new android.content.Intent(app.map.ActionType.MULTISELECT.getAction())
                .putExtra("de.garverex.intent.extra.selrectd", 10);
        org.robolectric.android.controller.ActivityController<MapActivity> controller =
                MapTestSupport.openWith(select, RenderVectorLayerTest.parcels());
        // Features are stored before setup so the selection can hit parcel 1 once rendering is
        // done.
        new RenderVectorLayerTest().storeFeatures();
        MapActivity wide = controller.setup().get();
        MapTestSupport.awaitRendered(wide);
        // The view point of 100/150, on parcel 1's left edge, sets where both taps land.
        Point edge = wide.getMapView().getViewport().toViewPoint(new Coordinate(100, 150));
        MapTestSupport.tap(wide.getMapView(), edge.x - 6, edge.y);
        // The latest toast is the failure message, showing what the tap produced when nothing was
        // selected.
        assertEquals(ShadowToast.getTextOfLatestToast(),
                1, wide.getMapView().getRenderingManager().getOrCreateLayer("MULTI_SELECTION", null).toCoordinateArray().length);

        // the menu's selection (2 dp, at least 3 px) misses it
        controller = MapTestSupport.openWith(null, RenderVectorLayerTest.parcels());
        // The connection mode for map.0 is set to offline before the second activity is set up, so
        // it also reads the features stored earlier.
        ConnectionManager.setMode(wide, "map.0", ConnectionManager.ConnectionMode.OFFLINE);
        MapActivity plain = controller.setup().get();
        MapTestSupport.awaitRendered(plain);
        assertTrue(shadowOf(plain).clickMenuItem(R.id.menu_map_multi_select));
        MapTestSupport.tap(plain.getMapView(), edge.x - 6, edge.y);
        assertEquals(plain.getString(R.string.found_nothing), ShadowToast.getTextOfLatestToast());
        // A tap 2 px inside the edge still selects parcel 1, where the tap 6 px outside found
        // nothing.
        MapTestSupport.tap(plain.getMapView(), edge.x + 2, edge.y);
        assertEquals(1, plain.getMapView().getRenderingManager().getOrCreateLayer("MULTI_SELECTION", null).toCoordinateArray().length);
    }

    /**
     * Walks the view tree depth first and adds the trimmed text of each TextView; only ViewGroups
     * are searched further, and other views add nothing.
     */
    private static void collectTexts(android.view.View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString().trim());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collectTexts(((android.view.ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
