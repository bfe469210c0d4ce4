package de.garverex.android.map.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTReader;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import de.garverex.android.map.R;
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
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_map_measure));
        ShadowLooper.idleMainLooper();

        MapTestSupport.tap(mapView, 50, 100);
        MapTestSupport.tap(mapView, 250, 100);

        Coordinate[] line = mapView.getRenderingManager().getOrCreateLayer("LINE_MEASURE", null).toCoordinateArray();
        assertEquals(2, line.length);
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
        assertEquals(activity.getString(R.string.tap_on_target), activity.getTitle().toString());

        Coordinate tapped = mapView.getViewport().toCoordinate(new Point(120, 140));
        MapTestSupport.tap(mapView, 120, 140);

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ObrovexActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(31, started.requestCode);
        assertEquals(1, started.intent.getIntExtra("de.garverex.intent.extra.mode", 0));
        Geometry point = new WKTReader().read(started.intent.getStringExtra("de.garverex.intent.extra.geometry.wkt"));
        assertTrue(point.getCoordinate().equals2D(tapped, 1e-6));
    }
}
