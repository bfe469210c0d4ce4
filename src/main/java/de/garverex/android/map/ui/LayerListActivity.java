/*
 * Shows a checkable list of the app's view categories, plus a row for the obrovex layer and, when
 * a point table exists, one for the survey layer, then tells the caller whether visibility
 * changed. onCreate builds the rows, sorts them by name and hands them to the adapter. A row click
 * toggles and persists that category at once, and the adapter's info and done actions open a help
 * dialog or a sub layer list whose result can flip a row. On back or home, finishWithResult
 * compares the checked rows with the names visible at start and writes obrovex and survey
 * visibility to their renderers, while the checked names, the start set and the changed flag
 * survive recreation through the saved state.
 */
package de.garverex.android.map.ui;

import de.garverex.android.map.R;
import app.renbenor.LoginPermissions;
import app.util.ConnectionManager;
import app.util.TaskModelHelper;
import app.visibility.CategoryAdapter;
import app.visibility.CategoryItem;
import app.visibility.HelpDialogFragment;
import app.render.ObrovexLayer;
import app.render.SurveyRenderer;
import app.survey.SurveyManager;

import logging.Logger;
import app.map.LayerHost;
import org.tinylog.Level;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import de.garverex.riwajump.model.layerable.ViewCategory;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists view categories plus the obrovex layer and, if a point table exists, the survey layer as
 * checkable rows; on leaving, the checked state is written back and reported to the caller.
 */
public class LayerListActivity extends AppCompatActivity implements LayerHost, CategoryAdapter.ItemActionListener {
    private String appId;
    private double scale;

    private CategoryAdapter layerAdapter;

    /**
     * Names of the rows visible when the screen first opened; buildItems fills it on a fresh
     * start, onCreate replaces it with the saved set on recreation, and hasChanges compares
     * against it.
     */
    private Set<String> initiallyVisible = new HashSet<String>();

    /**
     * Subtracted from list positions before they index the adapter; it stays 0 here, so list
     * position and adapter index match.
     */
    private int itemOffset = 0;

    /**
     * Set once a sub layer list reports a change; it makes the result RESULT_OK even when the
     * checked rows match the start set.
     */
    private boolean changed = false;

    /**
     * Starts true, so onCreate finishes the activity at once unless enableLaunch was called before
     * it.
     */
    private static boolean sBlocked = true;

    /**
     * Bundle key for the list of checked row names written in onSaveInstanceState.
     */
    private static String selectionKey =
            "de.garverex.layerlistactivity.selection";

    /**
     * Bundle key for the start set of visible names, so the change baseline outlives recreation.
     */
    private static String initialSelectionKey =
            "de.garverex.layerlistactivity.selection.inital";

    /**
     * Appends the obrovex row always and the survey row only when a point table exists. When
     * restoring, the checkbox state comes from the saved selection while setLayersVisible keeps
     * the stored value. initiallyVisible is filled only on a fresh start.
     */
    private List<CategoryItem> buildItems(String appId, Bundle savedInstanceState) {
        List<ViewCategory> data =
                TaskModelHelper.getViewCategories(this, appId, false);

        // This category gives the obrovex layer a row carrying the renderer's current visibility
        // and its layer name; finishWithResult matches that name to send the value back.
        ViewCategory layerGroup = new ViewCategory();
        layerGroup.setLayersVisible(ObrovexLayer.getInstance(this).getModel().isVisible());
        layerGroup.setViewName(ObrovexLayer.getLayerName(this));
        data.add(layerGroup);

        SurveyManager surveyManager = new SurveyManager();

        if (surveyManager.hasPointTable(this)) {
            layerGroup = new ViewCategory();
            layerGroup.setLayersVisible(SurveyRenderer.getInstance(this).getModel().isVisible());
            layerGroup.setViewName(SurveyRenderer.getDefaultName(this));
            data.add(layerGroup);
        }

        List<CategoryItem> models = new ArrayList<CategoryItem>(data.size());

        List<String> selectedItems = null;

        if (savedInstanceState != null) {
            Serializable selection = savedInstanceState.getSerializable(selectionKey);

            if (selection != null) {
                // The saved value is the ArrayList of checked names written by
                // onSaveInstanceState.
                selectedItems = (List<String>) selection;
            }
        }

        for (ViewCategory group: data) {
            CategoryItem model = new CategoryItem();

            model.setViewName(group.getViewName());
            model.setDescription(group.getDescription());

            boolean visible = group.isLayersVisible();
            // layersVisible keeps the stored visibility while visible is the checkbox state the
            // user changes; after a restore they can differ, e.g. a stored-visible row A unchecked
            // before rotation comes back with layersVisible true and visible false.
            model.setLayersVisible(visible);

            model.setVisible(visible);

            if (savedInstanceState == null && visible) {
                initiallyVisible.add(group.getViewName());
            }

            if (selectedItems != null) {
                model.setVisible(selectedItems.contains(model.getViewName()));
            }

            models.add(model);
        }

        return models;
    }

    private ListView getListView() {
        return listView;
    }

    @Override
    public void onBackPressed() {
        // The default back handling is not called; finishWithResult sets the result and finishes,
        // then the exit uses no enter animation and a fade out.
        finishWithResult();
        overridePendingTransition(0, R.anim.fade_out);
    }

    /**
     * Result stays RESULT_CANCELED unless the checked set differs from the start or a sub list
     * reported a change. Obrovex and survey visibility go straight to their renderers; other rows
     * change only in memory here.
     */
    private void finishWithResult() {
        setResult(Activity.RESULT_CANCELED);

        Intent resultIntent = new Intent();

        if (hasChanges()) {
            String surveyName = SurveyRenderer.getDefaultName(this);
            String obroVexName = ObrovexLayer.getLayerName(this);

            // Each row's layersVisible takes its checkbox state, and the obrovex and survey rows
            // are matched by name to push that state into their renderer models.
            for (int i = 0; i < layerAdapter.getCount(); i++) {
                CategoryItem cat = (CategoryItem) layerAdapter.getItem(i);

                if (cat != null) {
                    if (cat.isVisible()) {
                        cat.setLayersVisible(true);
                    } else {
                        cat.setLayersVisible(false);
                    }

                    if (obroVexName.equals(cat.getViewName())) {
                        ObrovexLayer.getInstance(this).getModel().setVisible(cat.isLayersVisible());
                    } else if (surveyName.equals(cat.getViewName())) {
                        SurveyRenderer.getInstance(this).getModel().setVisible(cat.isLayersVisible());
                    }
                }
            }

            resultIntent.putExtra("de.garverex.layer.changed", true);
            setResult(Activity.RESULT_OK, resultIntent);
        }

        if (changed) {
            resultIntent.putExtra("de.garverex.layer.changed", true);
            setResult(Activity.RESULT_OK, resultIntent);
        }

        finish();
    }

    /**
     * True when the checked rows differ from initiallyVisible or changed is set. A checked name
     * missing from the start set catches additions, and a differing count catches removals: start
     * {A, B} with {A} checked has no new name but 1 != 2, so true; start {A} with {B} checked is
     * true because B is new.
     */
    private boolean hasChanges() {
        boolean hasChanges = false;
        int visible = 0;

        for (int i = 0; i < layerAdapter.getCount(); i++) {
            CategoryItem cat = (CategoryItem) layerAdapter.getItem(i);

            if (cat != null && cat.isVisible()) {
                visible += 1;

                if (!initiallyVisible.contains(cat.getViewName())) {
                    hasChanges = true;
                }
            }
        }

        if (initiallyVisible.size() != visible) {
            hasChanges = true;
        }

        if (changed) {
            hasChanges = true;
        }

        return hasChanges;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the one openSubLayerList uses; canceled results are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            if (data != null) {
                boolean subListChanged = data.getBooleanExtra("de.garverex.sublayerlist.changed", false);

                if (subListChanged) {
                    changed = true;
                    String viewName = data.getStringExtra("de.garverex.intent.extra.name");
                    int selection = data.getIntExtra("de.garverex.intent.extra.selection", -1);

                    // Selection -1 leaves the row untouched; 0 hides the parent row and a
                    // positive selection makes it visible.
                    if (selection >= 0) {
                        boolean nVisible = selection > 0;
                        boolean visible = isLayerVisible(viewName);
                        // Acts only when the new state differs from the row's checkbox, then sets
                        // the row, the in-memory category and the stored value. E.g. a visible row
                        // with selection 0 gives nVisible false, so the row is hidden and saved as
                        // hidden.
                        if ((visible && !nVisible) || (!visible && nVisible)) {
                            setLayerVisible(viewName, nVisible);
                            TaskModelHelper.setViewCategoryVisible(appId, viewName, nVisible);
                            TaskModelHelper.saveViewCategoryVisible(this, appId, viewName, nVisible);
                        }
                    }
                }
            } else {
                Logger.log("no result data of sub layer list");
            }
        }
    }

    @Override
    public void onInfoClick(String id) {
        HelpDialogFragment.newInstance(id).show(
                getSupportFragmentManager(),
                "info");
    }

    @Override
    public void onDone(int position) {
        openSubLayers(position);
    }

    /**
     * Looks rows up by exact view name and returns the first match's checkbox state, or false when
     * no row has that name.
     */
    private boolean isLayerVisible(String viewName) {
        for (int i = 0; i < layerAdapter.getCount(); i++) {
            CategoryItem cat = (CategoryItem) layerAdapter.getItem(i);

            if (cat != null) {
                if (cat.getViewName().equals(viewName)) {
                    return cat.isVisible();
                }
            }
        }

        return false;
    }

    private void openSubLayers(int position) {
        openSubLayerList(position, scale);
    }

    /**
     * Sets both the checkbox state and layersVisible on the first row with this name;
     * notifyDataSetChanged then redraws the list so the checkbox shows the new value, and it runs
     * even when no row matched.
     */
    private void setLayerVisible(String viewName, boolean visible) {
        for (int i = 0; i < layerAdapter.getCount(); i++) {
            CategoryItem cat = (CategoryItem) layerAdapter.getItem(i);

            if (cat != null) {
                if (cat.getViewName().equals(viewName)) {
                    cat.setVisible(visible);

                    cat.setLayersVisible(visible);
                    break;
                }
            }
        }

        layerAdapter.notifyDataSetChanged();
    }

    private void bindAdapter(CategoryAdapter adapter) {
        listView.setAdapter(adapter);
    }

    private void openSubLayerList(int position, double scale) {
        final CategoryItem item = (CategoryItem) layerAdapter.getItem(position - itemOffset);

        if (item != null) {
            String viewName = item.getViewName();
            Intent intent = new Intent(this, SubLayerListActivity.class);
            // The sub list gets the app id, the row's view name and the scale, and its result
            // names the row back through the same name extra.
            intent.putExtra("de.garverex.intent.extra.appid", appId);
            intent.putExtra("de.garverex.intent.extra.name", viewName);
            intent.putExtra("de.garverex.intent.extra.scale", scale);

            // Called right before the launch; request code 0 is the one onActivityResult accepts.
            SubLayerListActivity.enableLaunch();

            startActivityForResult(intent, 0);
        }
    }

    /**
     * Clears sBlocked so the next onCreate builds the screen instead of finishing at once.
     */
    public static void enableLaunch() {
        sBlocked = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layer_list_activity);

        // A blocked launch finishes right away and skips all setup below, leaving appId, the
        // adapter and the list unset.
        if (sBlocked) {
            finish();
            return;
        }

        appId = LoginPermissions.getAppId(this.getIntent());

        ActionBar tb = getSupportActionBar();

        if (tb != null) {
            tb.setDisplayHomeAsUpEnabled(true);
            tb.setTitle(R.string.layer_grid_view_preference_title);
        }

        listView = findViewById(R.id.layer_group_list);

        // Scale falls back to 0.0 when the caller passed none; it goes to the adapter and on to
        // every sub layer list.
        scale = getIntent().getDoubleExtra("de.garverex.intent.extra.scale", 0.0);

        layerAdapter = new CategoryAdapter(this, appId, scale, null, this);
        bindAdapter(layerAdapter);

        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click toggles the row's own checkbox view, and the item and the stored
                // category visibility follow the new state at once, so the click is persisted even
                // before finishWithResult runs.
                CheckBox visible = view.findViewById(R.id.category_list_item_checkbox);

                visible.toggle();
                boolean checked = visible.isChecked();

                final CategoryItem item = (CategoryItem) layerAdapter.getItem(position - itemOffset);
                String name = "";

                if (item != null) {
                    item.setVisible(checked);

                    name = item.getViewName();
                }

                TaskModelHelper.setViewCategoryVisible(appId, name, checked);

                TaskModelHelper.saveViewCategoryVisible(
                        LayerListActivity.this, appId, name, checked);

            }
        });

        List<CategoryItem> items = buildItems(appId, savedInstanceState);

        // The survey and obrovex rows added last are sorted in with the rest by name.
        Collections.sort(items, viewNameComparator);

        // On recreation buildItems left initiallyVisible empty, so the saved start set and the
        // changed flag are put back here before the adapter gets the rows.
        if (savedInstanceState != null) {
            changed = savedInstanceState.getBoolean("de.garverex.sublayerlist.changed");

            initiallyVisible = (Set<String>) savedInstanceState.getSerializable(initialSelectionKey);
        }

        layerAdapter.swapItems(items);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ActionBar ab = getSupportActionBar();
        String title = "";

        if (ab != null) {
            // The trace line joins the action bar title, the menu item title and the connection
            // mode; with no action bar an empty line is logged.
            title = ab.getTitle() + " " + item.getTitle() + " mode " + ConnectionManager.getMode(this, appId);
        }

        Logger.log(Level.TRACE, title);

        switch (item.getItemId()) {
            // Up ends the screen the same way back does; other items go to the default handling.
            case android.R.id.home:
                finishWithResult();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only checked names are stored, alongside the start set and the changed flag, which
        // buildItems and onCreate read back.
        ArrayList<String> visibles = new ArrayList<String>();

        for (int i = 0; i < layerAdapter.getCount(); i++) {
            CategoryItem cat = (CategoryItem) layerAdapter.getItem(i);

            if (cat != null) {
                if (cat.isVisible()) {
                    visibles.add(cat.getViewName());
                }
            }
        }

        outState.putSerializable(selectionKey, visibles);

        outState.putSerializable(initialSelectionKey,
                (Serializable) initiallyVisible);

        outState.putBoolean("de.garverex.sublayerlist.changed", changed);
    }

    /**
     * Assigned in onCreate from the layout; getListView and bindAdapter use it.
     */
    private ListView listView;

    /**
     * Orders categories by view name with the default-locale Collator and puts null names last;
     * e.g. "b", null, "a" sort to "a", "b", null.
     */
    public static final Comparator<ViewCategory> viewNameComparator = new Comparator<ViewCategory>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(ViewCategory cat1, ViewCategory cat2) {
            String name1 = cat1.getViewName();
            String name2 = cat2.getViewName();

            if (name1 == null && name2 == null) {
                return 0;
            } else if (name1 == null) {
                return 1;
            } else if (name2 == null) {
                return -1;
            } else {
                return collator.compare(name1, name2);
            }
        }
    };
}
