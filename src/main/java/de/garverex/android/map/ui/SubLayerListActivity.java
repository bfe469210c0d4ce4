/*
 * Lists the layers and sub-categories of one view category and lets the user switch each one on or
 * off. It builds LayerItems from the category's layerables and subcategories. When both are empty,
 * it falls back to the layerables of the cached task that belong to this view. Every tap saves
 * that item's visibility at once. Leaving by home or back returns RESULT_OK with the view name, a
 * changed flag and the count of visible items.
 */
package de.garverex.android.map.ui;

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

import java.util.ArrayList;
import java.util.List;

import app.renbenor.LoginPermissions;
import app.util.ModelLoader;
import app.util.TaskModelHelper;
import app.visibility.CategoryAdapter;
import app.visibility.HelpDialogFragment;
import app.visibility.LayerItem;
import app.visibility.LayerRangeAdapter;
import de.garverex.android.map.R;
import de.garverex.riwajump.model.layerable.AbstractLayerableModel;
import de.garverex.riwajump.model.layerable.CategoryModel;

/**
 * The layers and sub-categories of one view category: each can be switched on and off; the
 * choice is saved and reported back to the layer list.
 */
public class SubLayerListActivity extends AppCompatActivity implements CategoryAdapter.ItemActionListener {
    /**
     * Static gate that starts true; only enableLaunch opens it, and nothing shown here closes it
     * again. Because it is static, it is true again after a process restart, so an instance
     * recreated then finishes at once.
     */
    private static boolean sBlocked = true;

    private String appId;
    private String viewName;
    private LayerRangeAdapter adapter;
    private boolean changed = false;

    public static void enableLaunch() {
        sBlocked = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layer_list_activity);

        // Closes right away unless LayerListActivity unlocked it.
        if (sBlocked) {
            finish();
            return;
        }

        appId = LoginPermissions.getAppId(getIntent());
        viewName = getIntent().getStringExtra("de.garverex.intent.extra.name");
        // Defaults to 0.0 when the extra is missing; it is passed on to the adapter.
        double scale = getIntent().getDoubleExtra("de.garverex.intent.extra.scale", 0.0);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(viewName);
        }

        // Direct layers come first, then sub-categories. Each LayerItem holds exactly one of a
        // layer or a category.
        List<LayerItem> items = new ArrayList<>();
        for (AbstractLayerableModel layer : TaskModelHelper.getLayerables(appId, viewName)) {
            items.add(new LayerItem(layer, null));
        }
        for (CategoryModel category : TaskModelHelper.getSubcategories(appId, viewName)) {
            items.add(new LayerItem(null, category));
        }
        // The fallback runs only when both lists are empty. It matches on the view category's view
        // name, and a null viewName matches nothing.
        if (items.isEmpty()) {
            // a view made of a root-level layer lists that layer
            for (AbstractLayerableModel layer : TaskModelHelper.getAllLayerables(ModelLoader.getCachedTask(appId))) {
                if (layer.getViewCategory() != null && viewName != null && viewName.equals(layer.getViewCategory().getViewName())) {
                    items.add(new LayerItem(layer, null));
                }
            }
        }

        adapter = new LayerRangeAdapter(this, viewName, scale, true, null);
        adapter.swapItems(items);

        ListView listView = findViewById(R.id.layer_group_list);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's checkbox is toggled by hand, so a tap anywhere on the row switches it;
                // the new value is read back from the checkbox.
                CheckBox visible = view.findViewById(R.id.category_list_item_checkbox);
                visible.toggle();
                boolean checked = visible.isChecked();
                LayerItem item = adapter.getItem(position);
                if (item != null) {
                    item.setVisible(checked);
                    // Saved on every tap, so the choice is kept even when the screen is left
                    // another way. The changed flag only tells the caller something was touched.
                    TaskModelHelper.saveSublayerVisible(SubLayerListActivity.this, appId, item.getKey(), checked);
                    changed = true;
                }
            }
        });
    }

    @Override
    public void onInfoClick(String description) {
        HelpDialogFragment.newInstance(description).show(getSupportFragmentManager(), "info");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home goes through finishWithResult like back does, so the caller always gets
            // RESULT_OK. Only the early blocked finish leaves the result unset.
            finishWithResult();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    /**
     * OK with the view name and the number of visible entries, so the layer list can check the
     * parent row.
     */
    private void finishWithResult() {
        // Counts the visible items across the adapter. For example, three items with two switched
        // on report a selection of 2.
        int visible = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            LayerItem item = adapter.getItem(i);
            if (item != null && item.isVisible()) {
                visible++;
            }
        }
        Intent result = new Intent();
        result.putExtra("de.garverex.sublayerlist.changed", changed);
        result.putExtra("de.garverex.intent.extra.name", viewName);
        result.putExtra("de.garverex.intent.extra.selection", visible);
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
