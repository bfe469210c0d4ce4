/*
 * Robolectric test of the map's survey multi-selection. It stores a map task whose initial view is
 * centred on a fixture point and waits for the first render. It then turns on selection from the
 * menu and taps the point. The test checks the action mode's count and the selection layer, then
 * checks that editing opens the point editor for a result.
 */
package de.garverex.android.map.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.view.ActionMode;

import app.survey.SurveyManager;
import app.util.ModelLoader;

import de.garverex.android.map.R;
import de.garverex.android.map.ui.MapActivity;
import de.garverex.android.map.ui.MapView;
import de.garverex.android.map.ui.map.MapTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.locationtech.jts.geom.Envelope;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** The map menu's survey multi-selection over the points of the current survey project. */
@RunWith(RobolectricTestRunner.class)
public class SurveyMultiSelectTest {

    @Test
    public void tappedPointIsSelectedAndEditOpensIt() throws Exception {
        SurveyFixture data = new SurveyFixture(RuntimeEnvironment.getApplication()).tables();
        String id = data.point("7", "alt", false);
        MapTestSupport.storeTask();
        // The 400 by 400 view has the point, at 4468000/5333000, in its exact centre, so the later
        // tap lands on it.
        ModelLoader.getCachedTask("map.0").getBlackboard().put("INITIAL_VIEW", new Envelope(4467800, 4468200, 5332800, 5333200));
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        MapView mapView = activity.getMapView();
        // The menu and the tap only work on a rendered map, so the test waits before touching
        // either.
        MapTestSupport.awaitRendered(activity);
        try {
            assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_map_survey_select));
            ShadowLooper.idleMainLooper();
            ActionMode mode = MapTestSupport.actionMode(activity);

            MapTestSupport.tapAt(mapView, 4468000, 5333000);
            // The action mode's title is the number of selected points: one after a single tap.
            assertEquals("1", String.valueOf(mode.getTitle()));
            assertEquals(1, mapView.getRenderingManager().getOrCreateLayer("MULTI_SELECTION", null).toCoordinateArray().length);

            MapTestSupport.press(mode, R.id.menu_survey_multi_edit);
            ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
            // Editing starts the point editor with request code 50 and the tapped point's id, and
            // it empties the selection.
            assertEquals(50, edit.requestCode);
            assertEquals(id, edit.intent.getStringExtra("de.garverex.intent.extra.fid"));
            assertEquals(0, SurveyManager.getSelectedFeatures().size());
        } finally {
            // The selection is static, so it is cleared even on failure to keep later tests from
            // starting with selected points.
            SurveyManager.setAllSelected(false);
        }
    }
}
