/*
 * Drives the geonote list screen under Robolectric with two stored notes. It checks the list
 * order, checking rows, the menu actions and the result codes the screen hands back. Every test
 * builds the screen through open(), which waits for the adapter to be filled off the main thread
 * and lays the list out. Each test then acts through rows, options menu items or dialogs. It reads
 * the finishing state, result code and result intent from the activity shadow.
 */
package de.garverex.android.map.geonotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import de.garverex.android.map.R;
import de.garverex.android.map.ui.GeonotesListActivity;
import de.garverex.android.map.ui.ObrovexActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The geonote list as the map menu opens it (request 31). */
@RunWith(RobolectricTestRunner.class)
public class GeonotesListActivityTest {

    /**
     * The Robolectric application context is used to seed the notes and to read strings and
     * preferences.
     */
    final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * These hold the IDs that Geonotes.note returns. The older note gets timestamp 1000000 and the
     * newer one 2000000, and those timestamps decide the order of the rows.
     */
    String older;
    String newer;

    @Before
    public void notes() throws Exception {
        // The tables must exist before any note is written.
        Geonotes.createTables(ctx);
        older = Geonotes.note(ctx, "Hydrant", 0, 0, 1000000L);
        // The newer note sits at (100, 50) and the older one at (0, 0), so together they span a
        // box 100 wide and 50 high for the extent test.
        newer = Geonotes.note(ctx, "Schacht", 100, 50, 2000000L);
    }

    GeonotesListActivity open() {
        // setup() creates, starts and resumes the activity before any row is looked up.
        GeonotesListActivity activity = Robolectric.buildActivity(GeonotesListActivity.class, Geonotes.listIntent(ctx)).setup().get();
        ListView list = activity.findViewById(R.id.geonotes_list);
        // The adapter is filled off the main thread, so the test waits until both seeded notes are
        // in it. Any other count times out after ten seconds.
        Screens.await(() -> list.getAdapter().getCount() == 2);
        // A ListView creates its child row views only during layout. Without this measure and the
        // 480 by 800 layout, getChildAt(0) in the edit test would return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return activity;
    }

    ListView list(Activity activity) {
        return activity.findViewById(R.id.geonotes_list);
    }

    @Test
    public void listsNotesNewestFirstAndRowTapChecks() {
        GeonotesListActivity activity = open();
        ListView list = list(activity);
        // Index 0 holds the note with the larger timestamp, so the rows are sorted newest first.
        assertEquals(newer, ((de.garverex.android.feature.Feature) list.getAdapter().getItem(0)).getID());
        assertEquals(older, ((de.garverex.android.feature.Feature) list.getAdapter().getItem(1)).getID());

        // A row click checks that row: afterwards the feature behind row 1 carries the selected
        // attribute TRUE.
        shadowOf(list).performItemClick(1);
        assertEquals(Boolean.TRUE, ((de.garverex.android.feature.Feature) list.getAdapter().getItem(1))
                .getAttributeValue("de.garverex.extra.attr.selected"));
    }

    @Test
    public void extentReturnsWidenedWkt() {
        GeonotesListActivity activity = open();
        // Select all checks both notes first, because the extent action refuses to run without a
        // checked note, as the next test shows.
        Screens.clickMenu(activity, R.id.action_select_all_geonotes);
        Screens.clickMenu(activity, R.id.action_select_extent);

        assertTrue(activity.isFinishing());
        // Result code 21 goes together with the WKT extra.
        assertEquals(21, shadowOf(activity).getResultCode());
        // The box of (0 0) and (100 50) is grown by one tenth of its 100 by 50 size on each side:
        // 10 left and right, 5 below and above. That gives x from -10 to 110 and y from -5 to 55.
        assertEquals("POLYGON ((-10 -5, 110 -5, 110 55, -10 55, -10 -5))",
                shadowOf(activity).getResultIntent().getStringExtra("de.garverex.intent.extra.geometry.wkt"));
    }

    @Test
    public void extentWithoutCheckedNoteToasts() {
        GeonotesListActivity activity = open();
        Screens.clickMenu(activity, R.id.action_select_extent);
        // With nothing checked, the screen stays open and only shows a toast.
        assertFalse(activity.isFinishing());
        assertEquals(ctx.getString(R.string.obrovex_no_item_checked), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editButtonStartsEditorMode2AndResult34RemovesRow() {
        GeonotesListActivity activity = open();
        // Row 0 is the newer note, as the ordering test shows, so its fid is expected in the
        // editor intent.
        list(activity).getChildAt(0).findViewById(R.id.geonote_edit).performClick();

        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ObrovexActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(2, edit.getIntExtra("de.garverex.intent.extra.mode", 0));
        assertEquals(newer, edit.getStringExtra("de.garverex.intent.extra.fid"));

        // Result 34 with the note's fid comes back as the editor's reply and drops that row. The
        // list then sets 23 as its own result.
        shadowOf(activity).receiveResult(edit, 34, new Intent().putExtra("de.garverex.intent.extra.fid", newer));
        assertEquals(1, list(activity).getAdapter().getCount());
        assertEquals(23, shadowOf(activity).getResultCode());
    }

    @Test
    public void deleteCheckedReturns23AndClosesEmptyList() {
        GeonotesListActivity activity = open();
        Screens.clickMenu(activity, R.id.action_select_all_geonotes);
        Screens.clickMenu(activity, R.id.action_delete_checked_geonotes);
        // The delete only runs after the positive button of the confirmation dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        // Once no notes remain, the list finishes itself, and await polls until it does.
        Screens.await(activity::isFinishing);
        assertEquals(23, shadowOf(activity).getResultCode());
        assertFalse(new app.obrovex.ObrovexStore().hasAnyObrovex(ctx));
    }

    @Test
    public void symbolDialogStoresPrefsAndReturns24() {
        GeonotesListActivity activity = open();
        Screens.clickMenu(activity, R.id.action_gns_attribute);
        // Idling the looper lets the dialog show before it is looked up.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        android.view.View circle = dialog.findViewById(R.id.symbol_circle);
        // A single ACTION_DOWN at (1, 1) on the circle view picks that symbol; no ACTION_UP
        // follows.
        circle.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        ((android.widget.SeekBar) dialog.findViewById(R.id.symbol_size)).setProgress(5);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        android.content.SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(ctx);
        assertEquals("circle", prefs.getString("de.garverex.obrovex.symbol", null));
        // Progress 5 is stored as size 8, so the stored size is not the raw seek bar value.
        assertEquals(8, prefs.getInt("de.garverex.obrovex.symsize", 0));
        assertEquals(24, shadowOf(activity).getResultCode());
    }

    @Test
    public void finishesBeforeClearFirstRun() throws Exception {
        // firstRun is a static field, set to true here by reflection. With it set, an intent that
        // carries only the app ID makes the activity finish during setup.
        java.lang.reflect.Field first = GeonotesListActivity.class.getDeclaredField("firstRun");
        first.setAccessible(true);
        first.set(null, true);
        Intent intent = new Intent(ctx, GeonotesListActivity.class).putExtra("de.garverex.intent.extra.appid", Geonotes.APP);
        assertTrue(Robolectric.buildActivity(GeonotesListActivity.class, intent).setup().get().isFinishing());
    }
}
