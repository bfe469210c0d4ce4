/*
 * Runs the point editor SurveyActivity on fixture rows and checks its result codes and the stored
 * rows: 54 after a saved edit, 51 after a delete, 52 after a new line, and RESULT_CANCELED when
 * nothing is saved. open() builds an edit intent from a feature id, and create() builds a
 * new-geometry intent from a GeometryAction ordinal. A new line takes the points queued in
 * SurveyRenderer before the activity starts. stored() reads a point back through SurveyManager,
 * and the settings and map tests reach the editor through the app's own screens.
 */
package de.garverex.android.map.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceFragmentCompat;

import app.map.AppConstants.GeometryAction;
import app.render.SurveyRenderer;
import app.survey.GeometryRecord;
import app.survey.SurveyManager;

import de.garverex.android.feature.Feature;
import de.garverex.android.map.R;
import de.garverex.android.map.ui.MapActivity;
import de.garverex.android.map.ui.SurveyActivity;
import de.garverex.android.map.ui.map.MapTestSupport;
import app.util.ModelLoader;
import de.garverex.android.map.ui.StartActivity;
import de.garverex.android.map.ui.plugins.preferences.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The old point editor as the map opens it (request 50 after SurveyActivity.allowActivity()). */
@RunWith(RobolectricTestRunner.class)
public class SurveyActivityTest {

    SurveyFixture data;

    @Before
    public void tables() {
        data = new SurveyFixture(RuntimeEnvironment.getApplication()).tables();
    }

    static Intent open(String fid) {
        return new Intent(RuntimeEnvironment.getApplication(), SurveyActivity.class)
                .putExtra("de.garverex.intent.extra.fid", fid);
    }

    static Intent create(GeometryAction action) {
        // The action travels as its ordinal, so reordering GeometryAction changes what the editor
        // receives.
        return new Intent(RuntimeEnvironment.getApplication(), SurveyActivity.class)
                .putExtra("de.garverex.intent.extra.geometry.action", action.ordinal());
    }

    static Feature stored(String id) {
        // Returns null once the point is gone, which the delete test depends on.
        return new SurveyManager().getPointById(RuntimeEnvironment.getApplication(), id);
    }

    /** The activity's own options menu, inflated and prepared as the action bar does. */
    static android.view.Menu menu(Activity activity) {
        // The PopupMenu serves only as a source of an empty Menu; onPrepareOptionsMenu then sets
        // each item's visibility as the action bar would.
        android.view.Menu menu = new android.widget.PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void editedRemarkSavesAndReturns54() {
        String id = data.point("7", "alt", false);
        SurveyActivity activity = Robolectric.buildActivity(SurveyActivity.class, open(id)).setup().get();
        assertEquals("7", ((EditText) activity.findViewById(R.id.surveyNumber)).getText().toString());
        // "Kanal Nord" is the fixture project that the point belongs to.
        assertEquals("Kanal Nord", ((TextView) activity.findViewById(R.id.project)).getText().toString());

        ((EditText) activity.findViewById(R.id.remarks)).setText("neu");
        activity.findViewById(R.id.button_save).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(54, shadowOf(activity).getResultCode());
        assertEquals("neu", stored(id).getString("bemerkung"));
    }

    @Test
    public void unchangedBackReturnsCanceled() {
        String id = data.point("7", "alt", false);
        SurveyActivity activity = Robolectric.buildActivity(SurveyActivity.class, open(id)).setup().get();
        // Nothing was changed, so going back saves nothing and cancels.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void syncedPointIsReadOnlyWithoutDelete() {
        // The third argument is true, the case this test treats as a synced point.
        String id = data.point("8", "fest", true);
        ActivityController<SurveyActivity> c = Robolectric.buildActivity(SurveyActivity.class, open(id)).setup();
        SurveyActivity activity = c.get();
        assertFalse(activity.findViewById(R.id.remarks).isEnabled());
        assertFalse(activity.findViewById(R.id.button_save).isShown());
        assertFalse(menu(activity).findItem(R.id.action_survey_delete).isVisible());
    }

    @Test
    public void deleteMenuConfirmDeletesAndReturns51() {
        String id = data.point("7", "alt", false);
        SurveyActivity activity = Robolectric.buildActivity(SurveyActivity.class, open(id)).setup().get();
        android.view.MenuItem delete = menu(activity).findItem(R.id.action_survey_delete);
        assertTrue(delete.isVisible());
        // The delete only asks for confirmation; the row is removed once the positive button is
        // clicked.
        activity.onOptionsItemSelected(delete);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued delete work before the result code and the table are checked.
        ShadowLooper.idleMainLooper();

        assertEquals(51, shadowOf(activity).getResultCode());
        assertNull(stored(id));
    }

    @Test
    public void newLineInsertsIntoCurrentProjectAndReturns52() {
        // The current survey number "20" is preset into a new record's number field.
        SurveyManager.saveCurrentSurveyNumber(RuntimeEnvironment.getApplication(), "20");
        // From (0,0) to (30,40) gives a line of length 50 (a 30-40-50 right triangle).
        SurveyRenderer.addLinePoint(new GeometryRecord(SurveyFixture.GF.createPoint(new Coordinate(0, 0)), 1, 1f, true, "1"));
        SurveyRenderer.addLinePoint(new GeometryRecord(SurveyFixture.GF.createPoint(new Coordinate(30, 40)), 1, 1f, true, "2"));
        SurveyActivity activity = Robolectric.buildActivity(SurveyActivity.class, create(GeometryAction.LINE)).setup().get();
        assertEquals("20", ((EditText) activity.findViewById(R.id.surveyNumber)).getText().toString());

        activity.findViewById(R.id.button_save).performClick();

        assertEquals(52, shadowOf(activity).getResultCode());
        // Saving empties the queued line points.
        assertNull(SurveyRenderer.buildLineString());
        Feature line = new SurveyManager().getUnsyncedPoints(RuntimeEnvironment.getApplication()).get(0);
        assertEquals(50.0, line.getGeometry().getLength(), 1e-9);
        // The new line is stored under the fixture's project in id_vm_projekt.
        assertEquals(Integer.valueOf(data.projectId), line.getAttribute("id_vm_projekt"));
    }

    @Test
    public void surveyButtonsStorePointAndFinishLineFromTheMap() throws Exception {
        MapTestSupport.storeTask();
        // The initial view is a 400x400 envelope centered on 4468000,5333000, so the taps below
        // land inside the map.
        ModelLoader.getCachedTask("map.0").getBlackboard().put("INITIAL_VIEW", new Envelope(4467800, 4468200, 5332800, 5333200));
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        MapTestSupport.awaitRendered(map);
        // the stake-out's survey item shows the survey buttons
        assertTrue(shadowOf(map).clickMenuItem(R.id.menu_map_teltanex));
        // Runs the queued work of the menu click before the action mode is read.
        ShadowLooper.idleMainLooper();
        MapTestSupport.press(MapTestSupport.actionMode(map), R.id.menu_vermessung);
        assertTrue(map.findViewById(R.id.fab_survey_point).isShown());

        map.findViewById(R.id.fab_survey_point).performClick();
        // A tap in point mode stores the point at once and opens the editor on its fid with
        // request 50.
        MapTestSupport.tapAt(map.getMapView(), 4468000, 5333000);
        ShadowActivity.IntentForResult editor = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(SurveyActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(50, editor.requestCode);
        Feature point = stored(editor.intent.getStringExtra("de.garverex.intent.extra.fid"));
        // The tap is turned into map units, so x is checked within 1.
        assertEquals(4468000, point.getGeometry().getCoordinate().x, 1);

        map.findViewById(R.id.fab_survey_line).performClick();
        MapTestSupport.tapAt(map.getMapView(), 4467900, 5332900);
        // The two taps are 100 units apart along x, so the finished line has a length of about
        // 100.
        MapTestSupport.tapAt(map.getMapView(), 4468000, 5332900);
        map.findViewById(R.id.fab_survey_finish).performClick();
        ShadowActivity.IntentForResult finish = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(50, finish.requestCode);
        // The editor is built from the intent the map started, so it is the map's own line that
        // gets saved.
        SurveyActivity line = Robolectric.buildActivity(SurveyActivity.class, finish.intent).setup().get();
        line.findViewById(R.id.button_save).performClick();

        assertEquals(52, shadowOf(line).getResultCode());
        Feature stored = new SurveyManager().getUnsyncedPoints(RuntimeEnvironment.getApplication()).stream()
                .filter(f -> f.getGeometry() instanceof org.locationtech.jts.geom.LineString).findFirst().get();
        assertEquals(100, stored.getGeometry().getLength(), 1);
    }

    @Test
    public void newPolygonWithoutGeometryIsCanceled() {
        SurveyActivity activity = Robolectric.buildActivity(SurveyActivity.class, create(GeometryAction.POLYGON)).setup().get();
        activity.findViewById(R.id.button_save).performClick();
        // A polygon with no queued points cannot be built, so nothing is stored and the result is
        // canceled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(0, new SurveyManager().countPoints(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void heightSystemPromptStoresNull() {
        String id = data.point("7", "alt", false);
        data.store.updateFeatureRow(RuntimeEnvironment.getApplication(), "so_vm_punkte", Integer.parseInt(id),
                SurveyFixture.map("id_hoehensystem", 1), false);
        // With id_hoehensystem set to 1, the spinner opens on an entry past position 0.
        SurveyActivity activity = Robolectric.buildActivity(SurveyActivity.class, open(id)).setup().get();
        android.widget.Spinner systems = activity.findViewById(R.id.spinner_height_system);
        assertTrue(systems.getSelectedItemPosition() > 0);
        // Position 0 is the prompt entry; saving with it selected writes null into
        // id_hoehensystem.
        systems.setSelection(0);
        activity.findViewById(R.id.button_save).performClick();

        assertEquals(54, shadowOf(activity).getResultCode());
        assertNull(stored(id).getAttribute("id_hoehensystem"));
    }

    @Test
    public void heightSystemChosenInTheSettingsGoesIntoANewLine() {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        StartActivity start = Robolectric.buildActivity(StartActivity.class,
                ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName())).setup().get();
        start.findViewById(R.id.settingsButton).performClick();
        ShadowLooper.idleMainLooper();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        FragmentManager screens = settings.getSupportFragmentManager();
        ((PreferenceFragmentCompat) screens.findFragmentByTag("TAG_MAIN")).findPreference("MORE").performClick();
        // Runs the queued screen change so the "TAG_MORE" fragment exists before it is looked up.
        ShadowLooper.idleMainLooper();
        ((PreferenceFragmentCompat) screens.findFragmentByTag("TAG_MORE")).findPreference(ctx.getString(R.string.pref_survey_height_system)).performClick();
        ShadowLooper.idleMainLooper();
        // The list preference opens its choices in a dialog fragment under this tag.
        DialogFragment systems = (DialogFragment) screens.findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG");
        ((androidx.appcompat.app.AlertDialog) systems.getDialog()).getListView().performItemClick(null, 1, 1);
        // Picking list item 1 stores the chosen height system in the preferences before the line
        // is made.
        ShadowLooper.idleMainLooper();

        SurveyRenderer.addLinePoint(new GeometryRecord(SurveyFixture.GF.createPoint(new Coordinate(0, 0)), 1, 1f, true, "1"));
        SurveyRenderer.addLinePoint(new GeometryRecord(SurveyFixture.GF.createPoint(new Coordinate(30, 40)), 1, 1f, true, "2"));
        SurveyActivity activity = Robolectric.buildActivity(SurveyActivity.class, create(GeometryAction.LINE)).setup().get();
        activity.findViewById(R.id.button_save).performClick();

        // The new line is read back by its id, so the check sees the stored column value.
        Object heightSystem = stored(new SurveyManager().getUnsyncedPoints(ctx).get(0).getID()).getAttribute("id_hoehensystem");
        assertNotNull(heightSystem);
        // Item 1 of the settings list corresponds to the height system named "DHHN2016".
        assertEquals("DHHN2016", SurveyManager.getHeightSystemName(ctx, ((Number) heightSystem).intValue()));
    }

    @Test
    public void lineWithoutProjectFailsAndKeepsTheLine() {
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("de.garverex.pref.survey.selected_project", 99).commit();
        // Project 99 is selected, the case the test name calls a line without a project.
        SurveyRenderer.addLinePoint(new GeometryRecord(SurveyFixture.GF.createPoint(new Coordinate(0, 0)), 1, 1f, true, "1"));
        SurveyRenderer.addLinePoint(new GeometryRecord(SurveyFixture.GF.createPoint(new Coordinate(30, 40)), 1, 1f, true, "2"));
        SurveyActivity activity = Robolectric.buildActivity(SurveyActivity.class, create(GeometryAction.LINE)).setup().get();
        activity.findViewById(R.id.button_save).performClick();

        // The save fails: the result is canceled and no row is stored.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(0, new SurveyManager().countPoints(RuntimeEnvironment.getApplication()));
        // The queued line points survive the failed save, so a line can still be built from them.
        assertNotNull(SurveyRenderer.buildLineString());
    }
}
