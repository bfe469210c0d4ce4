/*
 * Drives the layer list and the sub-layer list under Robolectric against a small stored task.
 * Before each test a fresh category tree is built, stored under a new app ID and read back as the
 * cached task. open() then starts the list at map scale 1:2000. The tests find rows by their name
 * text, toggle them through item clicks, and check checkboxes, colors, range texts, result codes
 * and the visibility that the list writes into the cached task and into stored per-app settings.
 */
package de.garverex.android.map.layers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.util.ModelLoader;
import app.util.TaskModelHelper;

import de.garverex.android.map.MapApplication;
import de.garverex.android.map.R;
import de.garverex.android.map.ui.LayerListActivity;
import de.garverex.android.map.ui.SubLayerListActivity;
import de.garverex.riwajump.model.LayerManagerModel;
import de.garverex.riwajump.model.TaskModel;
import de.garverex.riwajump.model.layerable.AbstractLayerableModel;
import de.garverex.riwajump.model.layerable.CategoryModel;
import de.garverex.riwajump.model.layerable.LayerModel;
import de.garverex.riwajump.model.style.SimpleStyleCollectionModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The layer list as the map's layer button opens it: rows, switching, help, sub-layers, rotation. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MapApplication.class)
public class LayerListTest {

    /**
     * The counter gives each setup a new app ID, such as map.100 and then map.101, so the stored
     * task and visibility of one test are not reused by another.
     */
    static int taskNo = 100;
    final Context ctx = RuntimeEnvironment.getApplication();
    String appId;
    TaskModel task;

    /**
     * A null min builds a style collection without scale limits. Otherwise rendering becomes scale
     * dependent with min and max as its range, and max must then be non-null as well.
     */
    static LayerModel layer(String key, Long min, Long max) {
        LayerModel layer = new LayerModel(key);
        layer.setKey(key);
        layer.setVisible(true);
        // The constructor flag is true exactly when the layer has no scale range.
        SimpleStyleCollectionModel coll = new SimpleStyleCollectionModel(min == null);
        if (min != null) {
            layer.setScaleDependentRenderingEnabled(true);
            coll.setMinScale(min.doubleValue());
            coll.setMaxScale(max.doubleValue());
        }
        layer.addStyleCollection(coll);
        return layer;
    }

    /**
     * Content that is not a CategoryModel is cast to AbstractLayerableModel, so any other type
     * fails with a ClassCastException.
     */
    static CategoryModel category(String name, String description, Object... content) {
        CategoryModel cat = new CategoryModel();
        cat.setName(name);
        cat.setDescription(description);
        cat.setVisible(true);
        for (Object o : content) {
            if (o instanceof CategoryModel) {
                cat.addSubcategory((CategoryModel) o);
            } else {
                cat.addLayerable((AbstractLayerableModel) o);
            }
        }
        return cat;
    }

    /** Gebäude 1:5000-50000 with a description, Straßen 1:0-10000, Wasser with two layers and a sub-category. */
    @Before
    public void storeTask() {
        appId = "map." + (taskNo++);
        // The task is stored and then read back from the cache. The tests inspect that cached
        // object, and the list's changes show up in it.
        ModelLoader.storeTask(ctx, appId, newTask());
        task = ModelLoader.getCachedTask(appId);
    }

    /**
     * A new tree is built on each call, so the reload test can store a task that none of the
     * list's changes have touched.
     */
    static TaskModel newTask() {
        CategoryModel root = category("root", null,
                category("Gebäude", "Hausumringe aus dem Kataster", layer("haus", 5000L, 50000L)),
                category("Straßen", null, layer("str", 0L, 10000L)),
                category("Wasser", null, layer("fluss", null, null), layer("see", null, null),
                        category("Gräben", null, layer("graben", null, null))));
        LayerManagerModel lm = new LayerManagerModel();
        lm.setRootcat(root);
        TaskModel task = new TaskModel();
        task.setLayerManager(lm);
        TaskModelHelper.initTask(task);
        return task;
    }

    /** The intent of the map's layer button at map scale 1:2000. */
    ActivityController<LayerListActivity> open() {
        // The launch must be enabled before each start; finishesUnlessLaunchWasEnabled shows a
        // blocked list finishing at once.
        LayerListActivity.enableLaunch();
        Intent intent = new Intent(ctx, LayerListActivity.class);
        intent.putExtra("de.garverex.intent.extra.appid", appId);
        // The scale is 2000.0, which lies outside Gebäude's 5000 to 50000 range and inside
        // Straßen's 0 to 10000.
        intent.putExtra("de.garverex.intent.extra.scale", 2000.0);
        return Robolectric.buildActivity(LayerListActivity.class, intent).setup();
    }

    static ListView list(Activity a) {
        return a.findViewById(R.id.layer_group_list);
    }

    static int position(ListView list, String name) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row view is built fresh with getView and no recycled view, and matched on its
            // name text. A missing name fails the test instead of returning -1.
            View row = adapter.getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.textViewName)).getText().toString())) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    static View row(ListView list, String name) {
        return list.getAdapter().getView(position(list, name), null, list);
    }

    static void tap(ListView list, String name) {
        int pos = position(list, name);
        View row = list.getAdapter().getView(pos, null, list);
        // The position doubles as the item id in the click.
        list.performItemClick(row, pos, pos);
    }

    static AbstractLayerableModel find(TaskModel task, String key) {
        // The search runs over every layerable of the task and returns the first one whose key
        // matches.
        for (AbstractLayerableModel l : TaskModelHelper.getAllLayerables(task)) {
            if (key.equals(l.getKey())) {
                return l;
            }
        }
        throw new AssertionError(key);
    }

    @Test
    public void showsViewCategoriesWithRangesAtTheMapScale() {
        ListView list = list(open().get());

        ListAdapter adapter = list.getAdapter();
        String geonotes = ctx.getString(R.string.lc_layer_geonotes);
        // The four rows are the three top categories plus a geonotes row that is placed second,
        // between Gebäude and Straßen. The root category and sub-categories are not rows.
        assertEquals(4, adapter.getCount());
        assertEquals(0, position(list, "Gebäude"));
        assertEquals(1, position(list, geonotes));
        assertEquals(2, position(list, "Straßen"));
        assertEquals(3, position(list, "Wasser"));

        View haus = row(list, "Gebäude");
        // Gebäude is gray because 1:2000 lies below its 5000 minimum. Straßen is black because
        // 2000 lies within 0 to 10000.
        assertEquals(Color.GRAY, ((TextView) haus.findViewById(R.id.textViewName)).getCurrentTextColor());
        assertEquals("Maßstab 5000 - 50000", ((TextView) haus.findViewById(R.id.textViewRange)).getText().toString());
        // The info button is shown only for the category that has a description.
        assertEquals(View.VISIBLE, haus.findViewById(R.id.category_list_item_info).getVisibility());
        View str = row(list, "Straßen");
        assertEquals(Color.BLACK, ((TextView) str.findViewById(R.id.textViewName)).getCurrentTextColor());
        assertEquals(View.GONE, str.findViewById(R.id.category_list_item_info).getVisibility());
        View notes = row(list, geonotes);
        // The geonotes row has no scale range and reads "immer sichtbar".
        assertEquals("immer sichtbar", ((TextView) notes.findViewById(R.id.textViewRange)).getText().toString());
        assertTrue(((CheckBox) str.findViewById(R.id.category_list_item_checkbox)).isChecked());
    }

    @Test
    public void switchedOffCategoryStaysOffAfterTheNextTaskLoad() {
        LayerListActivity activity = open().get();
        ListView list = list(activity);

        tap(list, "Straßen");

        assertFalse(((CheckBox) row(list, "Straßen").findViewById(R.id.category_list_item_checkbox)).isChecked());
        // The tap switches the layer off in the cached task at the current scale.
        assertFalse(TaskModelHelper.isVisibleAtScale(find(task, "str"), 2000));
        activity.onBackPressed();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // Leaving after a change returns RESULT_OK with the changed flag set.
        assertTrue(shadow.getResultIntent().getBooleanExtra("de.garverex.layer.changed", false));

        TaskModel reloaded = newTask();
        ModelLoader.storeTask(ctx, appId, reloaded);
        // A freshly built task stored under the same app ID has Straßen's view category off but
        // Gebäude's on. The switch is therefore kept per app ID outside the task object and
        // applied when a task is stored.
        assertFalse(find(reloaded, "str").getViewCategory().isLayersVisible());
        assertTrue(find(reloaded, "haus").getViewCategory().isLayersVisible());
    }

    @Test
    public void backWithoutChangesCancels() {
        LayerListActivity activity = open().get();
        ListView list = list(activity);
        tap(list, "Straßen");
        // Two taps restore the start state, so change detection compares the state itself instead
        // of counting taps.
        tap(list, "Straßen");

        activity.onBackPressed();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void infoButtonShowsTheDescription() {
        LayerListActivity activity = open().get();
        View row = row(list(activity), "Gebäude");

        row.findViewById(R.id.category_list_item_info).performClick();
        // Idling the main looper commits the dialog fragment's transaction before it is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("info");
        assertNotNull(dialog);
        View content = dialog.getDialog().getWindow().getDecorView();
        assertEquals("Hausumringe aus dem Kataster", ((TextView) content.findViewById(R.id.help_content_text)).getText().toString());
        // The description dialog hides its help frame and shows only the text.
        assertEquals(View.GONE, content.findViewById(R.id.dialog_frame_help).getVisibility());
        content.findViewById(R.id.dialog_frame_close).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Close dismisses the dialog and removes the "info" fragment.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("info"));
    }

    @Test
    public void subLayerListSwitchesLayersAndReportsBack() {
        LayerListActivity activity = open().get();
        ListView list = list(activity);
        // Wasser starts checked, so this tap switches it off before the sub-layer list is opened.
        tap(list, "Wasser");
        row(list, "Wasser").findViewById(R.id.category_list_item_action).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubLayerListActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Wasser", started.getStringExtra("de.garverex.intent.extra.name"));
        // The sub-layer list gets the category name and the same map scale.
        assertEquals(2000.0, started.getDoubleExtra("de.garverex.intent.extra.scale", 0), 0);

        SubLayerListActivity sub = Robolectric.buildActivity(SubLayerListActivity.class, started).setup().get();
        ListView subList = list(sub);
        // The sub-layer list shows Wasser's two layers and its sub-category Gräben, but not
        // Gräben's own layer.
        assertEquals(3, subList.getAdapter().getCount());
        tap(subList, "fluss");
        tap(subList, "Gräben");
        // Switching off Gräben also hides its layer graben in the cached task.
        assertFalse(find(task, "fluss").isVisible());
        assertFalse(find(task, "graben").isVisible());
        assertEquals(Boolean.FALSE, TaskModelHelper.getSublayerVisibility(ctx, appId).get("fluss"));
        // Stored sub-layer visibility is keyed by the layer key for layers, and by name@parent
        // name@class name for categories.
        assertEquals(Boolean.FALSE, TaskModelHelper.getSublayerVisibility(ctx, appId)
                .get("Gräben@Wasser@" + CategoryModel.class.getName()));
        sub.onBackPressed();

        Intent result = shadowOf(sub).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(sub).getResultCode());
        assertTrue(result.getBooleanExtra("de.garverex.sublayerlist.changed", false));
        // The sub-layer list returns RESULT_OK with the changed flag and a selection of 1.
        assertEquals(1, result.getIntExtra("de.garverex.intent.extra.selection", -1));
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
        // Receiving that result checks Wasser again, although it was tapped off before, and its
        // remaining layer see is visible.
        assertTrue(((CheckBox) row(list, "Wasser").findViewById(R.id.category_list_item_checkbox)).isChecked());
        assertTrue(find(task, "see").getViewCategory().isLayersVisible());
    }

    @Test
    public void recreationKeepsSelectionAndChangeDetection() {
        ActivityController<LayerListActivity> controller = open();
        tap(list(controller.get()), "Gebäude");

        // After recreation the new activity instance still shows Gebäude unchecked, and it still
        // reports the tap as a change.
        controller.recreate();
        LayerListActivity activity = controller.get();

        assertFalse(((CheckBox) row(list(activity), "Gebäude").findViewById(R.id.category_list_item_checkbox)).isChecked());
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void finishesUnlessLaunchWasEnabled() throws Exception {
        // as after a process restart
        java.lang.reflect.Field blocked = LayerListActivity.class.getDeclaredField("sBlocked");
        blocked.setAccessible(true);
        blocked.set(null, true);
        Intent intent = new Intent(ctx, LayerListActivity.class);

        LayerListActivity list = Robolectric.buildActivity(LayerListActivity.class, intent).create().get();

        assertTrue(list.isFinishing());
    }
}
