/*
 * Robolectric tests of the survey point editor, each opened by intent with the id of a point that
 * the shared fixture writes into fresh survey tables. Each test waits for the editor's load to
 * reach the main looper. It then acts through the bottom toolbar, the options menu or dialogs, and
 * checks the result code plus what the store holds afterwards. The screen keeps static state that
 * spans tests: the renderer's selected feature and the start block. The fixture's constructor
 * resets part of it before every test.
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
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.survey.SurveyManager;

import de.garverex.android.feature.Feature;
import de.garverex.android.map.R;
import de.garverex.android.map.ui.survey.SurveyDataActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The survey data screen as the map opens it once the photo table exists (request 50). */
@RunWith(RobolectricTestRunner.class)
public class SurveyDataActivityTest {

    /**
     * Rebuilt before every test, so each test sees one current project, "Kanal Nord", and adds its
     * own points.
     */
    SurveyFixture data;

    @Before
    public void tables() {
        // tables() must run before point() can be used, since point() reads the project id that
        // tables() stores.
        data = new SurveyFixture(RuntimeEnvironment.getApplication()).tables();
    }

    /**
     * setup() drives create, start and resume with the point id as the fid extra. loaded() then
     * lets the worker's result reach the views before the caller reads any field.
     */
    static SurveyDataActivity open(String fid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SurveyDataActivity.class)
                .putExtra("de.garverex.intent.extra.fid", fid);
        SurveyDataActivity activity = Robolectric.buildActivity(SurveyDataActivity.class, intent).setup().get();
        loaded();
        return activity;
    }

    /** The view model loads on a worker; its result is posted to the main looper. */
    static void loaded() {
        // There is no early exit, so every call waits about one second of real time: 50 rounds of
        // 20 ms, with the main looper idled after each round so a result posted at any point is
        // run.
        for (int i = 0; i < 50; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    static Toolbar bottom(Activity activity) {
        return activity.findViewById(R.id.toolbar_bottom);
    }

    /**
     * The visibility assertion fails early if the item is hidden, for example on a synced point,
     * instead of silently firing an action the screen would not offer.
     */
    static void press(Activity activity, int itemId) {
        Toolbar toolbar = bottom(activity);
        assertTrue(toolbar.getMenu().findItem(itemId).isVisible());
        // the screen takes no press within two seconds of the last one (or of the device's start)
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
    }

    /**
     * A fresh SurveyManager reads the stored row back, and the delete test relies on this
     * returning null once the row is gone.
     */
    static Feature stored(String id) {
        return new SurveyManager().getPointById(RuntimeEnvironment.getApplication(), id);
    }

    @Test
    public void finishWritesFormAndReturnsOk() {
        String id = data.point("7", "alt", false);
        SurveyDataActivity activity = open(id);
        TabLayout tabs = activity.findViewById(R.id.survey_toolbar);
        // Two tabs: the form here and a second page that, as the camera test shows, carries the
        // photo menu.
        assertEquals(2, tabs.getTabCount());
        assertEquals("7", ((TextView) activity.findViewById(R.id.tf_survey_number)).getText().toString());

        ((TextView) activity.findViewById(R.id.tf_remark)).setText("neu");
        press(activity, R.id.action_finish);

        // Finish both closes the screen with RESULT_OK and writes the edited remark over "alt".
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("neu", stored(id).getString("bemerkung"));
    }

    @Test
    public void finishAfterRotationWritesTheShownForm() {
        String id = data.point("7", "alt", false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SurveyDataActivity.class)
                .putExtra("de.garverex.intent.extra.fid", id);
        // recreate() destroys and rebuilds the activity the way a configuration change does. The
        // check is that the rebuilt form, not the first one, is the one saved.
        SurveyDataActivity activity = Robolectric.buildActivity(SurveyDataActivity.class, intent).setup().recreate().get();
        loaded();

        ((TextView) activity.findViewById(R.id.tf_remark)).setText("neu");
        press(activity, R.id.action_finish);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("neu", stored(id).getString("bemerkung"));
    }

    @Test
    public void cancelWithChangesAsksThenDiscards() {
        String id = data.point("7", "alt", false);
        SurveyDataActivity activity = open(id);
        ((TextView) activity.findViewById(R.id.tf_remark)).setText("neu");
        // With an edited remark, the save action asks first. The negative button discards, so the
        // result is RESULT_CANCELED and the store still holds "alt".
        press(activity, R.id.action_save);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("alt", stored(id).getString("bemerkung"));
    }

    @Test
    public void deleteMenuConfirmDeletesAndReturns51() {
        String id = data.point("7", "alt", false);
        SurveyDataActivity activity = open(id);
        // the point is the one the map's survey renderer works on
        app.render.SurveyRenderer.setSelectedFeatureId(id);
        // A PopupMenu serves only as a source of an empty Menu to inflate the options menu into.
        // Delete lives there, not on the bottom toolbar.
        Menu menu = new android.widget.PopupMenu(activity, activity.findViewById(R.id.toolbar_bottom)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_delete).isVisible());
        activity.onOptionsItemSelected(menu.findItem(R.id.action_delete));
        android.app.AlertDialog confirm = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The deletion result is the custom code 51, which is neither RESULT_OK nor
        // RESULT_CANCELED.
        assertEquals(51, shadowOf(activity).getResultCode());
        assertNull(stored(id));
        assertNull(app.render.SurveyRenderer.getSelectedFeatureId());
    }

    @Test
    public void syncedPointHidesDeleteAndToolbar() {
        // A synced point carries an external id, so the editor treats it as read-only: no toolbar,
        // a disabled remark and no delete.
        String id = data.point("8", "fest", true);
        SurveyDataActivity activity = open(id);
        assertEquals(View.GONE, bottom(activity).getVisibility());
        assertFalse(activity.findViewById(R.id.tf_remark).isEnabled());
        Menu menu = new android.widget.PopupMenu(activity, bottom(activity)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_delete).isVisible());
    }

    @Test
    public void photoPageCameraShootsIntoTheSurveyFolder() throws Exception {
        // the survey settings (SurveyConfig) name the photo folder of the survey points
        de.garverex.android.map.ui.ServerScreenTest.clearFileProviderRoots();
        SurveyDataActivity activity = open(data.point("7", null, false));
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        Toolbar photoMenu = activity.findViewById(R.id.toolbar_top_menu);
        photoMenu.getMenu().performIdentifierAction(R.id.menu_camera, 0);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(de.garverex.android.applib.ui.CameraActivity.class.getName(), camera.getComponent().getClassName());
        android.net.Uri output = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // The path segment 1038 matches the module of the fixture's store, and unsynced points
        // shoot into the "nonsynchronized" folder.
        assertTrue(output.getPath(), output.getPath().endsWith("/Pictures/1038/nonsynchronized/phototemp.jpg"));
    }

    @Test
    public void blockedStartFinishesCleanlyUntilTheEditorAllowsIt() {
        String id = data.point("7", null, false);
        // The block is static. A blocked start finishes at once with RESULT_CANCELED, and it stays
        // that way until SurveyActivity.allowActivity() lifts it. The fixture's constructor also
        // calls allowActivity(), so a test that is left blocked does not leak into the next one.
        SurveyDataActivity.setBlocked(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SurveyDataActivity.class)
                .putExtra("de.garverex.intent.extra.fid", id);
        SurveyDataActivity blocked = Robolectric.buildActivity(SurveyDataActivity.class, intent).setup().get();
        assertTrue(blocked.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(blocked).getResultCode());

        de.garverex.android.map.ui.SurveyActivity.allowActivity();
        assertFalse(open(id).isFinishing());
    }

    @Test
    public void teltanexPointActionTitlesCreatePoint() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SurveyDataActivity.class)
                .putExtra("de.garverex.intent.extra.fid", data.point("7", null, false))
                .putExtra("de.garverex.intent.extra.geometry.action", app.map.AppConstants.GeometryAction.SINGLE_POINT.ordinal());
        SurveyDataActivity activity = Robolectric.buildActivity(SurveyDataActivity.class, intent).setup().get();
        loaded();
        // The title joins the create-point and done strings with one space.
        assertEquals(activity.getString(R.string.title_survey_create_point) + " " + activity.getString(R.string.btn_done),
                activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void missingPointClosesWithError() {
        // No row has id "999", so loading fails: the screen closes with RESULT_FIRST_USER and
        // shows the load error as a toast.
        SurveyDataActivity activity = open("999");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
        assertEquals(activity.getString(R.string.error_loading_feature), ShadowToast.getTextOfLatestToast());
    }
}
