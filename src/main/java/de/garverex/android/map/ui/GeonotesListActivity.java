/*
 * Shows the loaded features in a multiple-choice list where the user can check rows, select or
 * clear all, delete the checked features, open one in an editor, or return the checked features'
 * extent as a WKT polygon. onCreate wires the list and starts loader -3, and onLoadFinished puts
 * each delivered list into the adapter. Edits and single deletions come back through
 * onActivityResult under request 31. The checked state lives in a marker attribute on each
 * Feature, and the allSelected flag mirrors it into the select-all menu item. While the static
 * firstRun flag is set, every new instance closes itself at once.
 */
package de.garverex.android.map.ui;

import obrovex.ObrovexAdapter;
import obrovex.ObrovexLoader;
import app.obrovex.ObrovexStore;
import app.render.ObrovexLayer;
import app.renbenor.LoginPermissions;
import app.ui2.UiHelper;
import app.util.ConnectionManager;
import app.util.DateFormats;

import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.geometry.GeometryUtil;

import logging.Logger;

import drawmenu.ItemSelectListener;

import org.tinylog.Level;

import de.garverex.android.feature.Feature;
import de.garverex.android.map.R;

import java.util.List;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.WKTWriter;

public class GeonotesListActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<List<Feature>>, ItemSelectListener {
    /**
     * Static, so it is shared by all instances; only clearFirstRun changes it, and nothing in this
     * class sets it back to true.
     */
    private static boolean firstRun = true;
    private String appId;
    private ListView listView;
    private ObrovexAdapter adapter;
    private ProgressBar progressBar;
    /**
     * Offset between ListView positions and adapter indexes; nothing in this class changes it from
     * 0, so positions and indexes currently coincide.
     */
    private int headerCount = 0;
    /**
     * Drives the title and icon of the select-all menu item and is saved in onSaveInstanceState so
     * it survives recreation.
     */
    private boolean allSelected = false;
    /**
     * Set when the loader is created so that its first non-empty delivery clears every checkbox;
     * later deliveries from the same loader keep the user's checks.
     */
    private boolean reloadPending = false;

    public static void clearFirstRun() {
        firstRun = false;
    }

    /**
     * Handles results from the editor started by editFeature: result 33 updates a row in place,
     * result 34 removes it, and any other request or result code is ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 31
                && resultCode == 33 && data != null) {
            String fid = data.getStringExtra("de.garverex.intent.extra.fid");
            String newName = data.getStringExtra("de.garverex.intent.extra.name");
            byte newDone = data.getByteExtra("chk_erledigt", (byte) 0);
            String newDate = data.getStringExtra("datum_erledigt");
            // Linear search by feature id; if no item matches, nothing changes and the method
            // returns.
            for (int i = 0; i < adapter.getCount(); i++) {
                Feature feature = adapter.getItem(i);
                if (feature.getID().equals(fid)) {
                    feature.setAttribute("bezeichnung", newName);
                    feature.setAttribute("chk_erledigt", newDone);
                    feature.setAttribute("datum_erledigt", DateFormats.parseDate(newDate, "dd.MM.yyyy HH:mm:ss"));
                    ListView listView = getListView();
                    int firstVisible = listView.getFirstVisiblePosition();
                    int lastVisible = listView.getLastVisiblePosition();
                    // Rebinds only the edited row when it is on screen; e.g. item 5 with visible
                    // positions 3 to 9 reuses child 2 as the convertView, so just that row
                    // redraws.
                    int childIndex = i + headerCount;
                    if (childIndex >= firstVisible && childIndex <= lastVisible) {
                        View view = listView.getChildAt(childIndex - firstVisible);
                        listView.getAdapter().getView(childIndex, view, listView);
                    }
                    return;
                }
            }
            return;
        }
        if (requestCode == 31
                && resultCode == 34 && data != null) {
            String fid = data.getStringExtra("de.garverex.intent.extra.fid");
            Feature deletedFeature = null;
            int i = 0;
            // Stops at the first feature whose id matches; deletedFeature stays null if none does.
            while (true) {
                if (i >= adapter.getCount()) {
                    break;
                }
                Feature f = adapter.getItem(i);
                if (f.getID().equals(fid)) {
                    deletedFeature = f;
                    break;
                }
                i++;
            }
            if (deletedFeature != null) {
                adapter.remove(deletedFeature);
                // Result 23 tells the caller that features changed; the batch delete in
                // confirmDelete reports the same code.
                setResult(23);

                // Once the last item is gone, the map layer is reloaded and the screen closes
                // instead of showing an empty list.
                if (adapter.getCount() == 0) {
                    ObrovexLayer.getInstance(this).reload();
                    finish();
                    return;
                }

                // Same id as initLoader in onCreate, so this is the loader that feeds the adapter;
                // it is passed the removed feature.
                Loader<List<Feature>> loader = getLoaderManager().getLoader(-3);
                ObrovexLoader obrovexLoader = loader != null ? (ObrovexLoader) loader : null;
                if (obrovexLoader != null) {
                    obrovexLoader.notifyDeleted(deletedFeature);
                }
            }
            return;
        }
    }

    /**
     * The layout is set before the firstRun check, so even an instance that finishes at once has
     * set its content view.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geonotes_list);
        if (firstRun) {
            finish();
            return;
        }
        appId = LoginPermissions.getAppId(getIntent());
        // Only allSelected is restored; the per-feature checks come from the loader again.
        if (savedInstanceState != null) {
            allSelected = savedInstanceState.getBoolean("de.garverex.geonotes.allselected");
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.action_checked_geonotes);
        }
        listView = findViewById(R.id.geonotes_list);
        // Set as the list's empty view, so the spinner shows while the adapter has no items;
        // onLoadFinished hides it when the result is empty.
        progressBar = new ProgressBar(this);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        progressBar.setIndeterminate(true);
        getListView().setEmptyView(progressBar);
        ViewGroup root = findViewById(android.R.id.content);
        root.addView(progressBar);
        adapter = new ObrovexAdapter(this, appId, this);
        applyAdapter(adapter);
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        getListView().setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's checkbox is toggled and its state is copied into the feature's
                // marker attribute; selectAll and returnSelectionExtent read that attribute.
                CheckBox checkBox = view.findViewById(R.id.chk_view);
                checkBox.toggle();
                Feature feature = adapter.getItem(position - headerCount);
                if (feature != null) {
                    feature.putAttribute("de.garverex.extra.attr.selected", checkBox.isChecked());
                }
                // Recomputed after every tap so the menu item can switch between select all and
                // deselect all.
                allSelected = adapter.isAllSelected();
                invalidateOptionsMenu();
            }
        });
        getListView().setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {
            // Returns true to consume the long press when a feature exists at that position.
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Feature feature = adapter.getItem(position - headerCount);
                if (feature != null) {
                    editFeature(feature);
                    return true;
                }
                return false;
            }
        });
        // Loader id -3 is used again in onActivityResult and confirmDelete to find this loader.
        getLoaderManager().initLoader(-3, null, this);
    }

    /**
     * Called only when the loader manager creates a new loader, which arms the one-time selection
     * clear in onLoadFinished.
     */
    public Loader<List<Feature>> onCreateLoader(int id, Bundle args) {
        reloadPending = true;
        return new ObrovexLoader(this, appId);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_geonotes_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Callback from the adapter; the position is used directly as an adapter index without
     * subtracting headerCount.
     */
    @Override
    public void onItemSelected(int position) {
        Feature feature = adapter.getItem(position);
        editFeature(feature);
    }

    /**
     * A null or empty result hides the spinner, because otherwise it would stay visible as the
     * empty view. reloadPending is cleared in every case, so if the first delivery is empty, a
     * later non-empty one keeps its checks.
     */
    public void onLoadFinished(Loader<List<Feature>> loader, List<Feature> data) {
        adapter.setItems(data);
        if (data == null || data.isEmpty()) {
            progressBar.setIndeterminate(false);
            progressBar.setVisibility(View.GONE);
        } else if (reloadPending) {
            selectAll(false);
        }
        reloadPending = false;
    }

    public void onLoaderReset(Loader<List<Feature>> loader) {
        adapter.setItems(null);
    }

    /**
     * Logs a trace line made from the action bar title, the item title and the connection mode
     * before handling the item.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        ActionBar actionBar = getSupportActionBar();
        String ntfOfLocation = actionBar != null ? actionBar.getTitle() + " " + item.getTitle()
                + " mode " + ConnectionManager.getMode(this, appId) : "";
        Logger.log(Level.TRACE, ntfOfLocation);
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.action_select_extent) {
            returnSelectionExtent();
            return true;
        }
        if (item.getItemId() == R.id.action_select_all_geonotes) {
            // Toggles: when all are selected this clears every check, otherwise it checks every
            // item.
            selectAll(!allSelected);
            return true;
        }
        if (item.getItemId() == R.id.action_delete_checked_geonotes) {
            confirmDelete();
            return true;
        }
        if (item.getItemId() == R.id.action_gns_attribute) {
            showGnsDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after each invalidateOptionsMenu call, so the item's label and icon follow allSelected.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_select_all_geonotes);
        String title;
        if (allSelected) {
            title = getString(R.string.deselect_all);
            item.setIcon(R.drawable.ic_action_deselect_all);
        } else {
            title = getString(R.string.select_all);
            item.setIcon(R.drawable.ic_action_select_all_checked);
        }
        item.setTitle(title);
        return super.onPrepareOptionsMenu(menu);
    }

    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("de.garverex.geonotes.allselected", allSelected);
        super.onSaveInstanceState(outState);
    }

    private void applyAdapter(ObrovexAdapter adapter) {
        listView.setAdapter(adapter);
    }

    /**
     * Asks for confirmation, then deletes the checked features on a background thread; with
     * nothing checked it only shows a toast.
     */
    private void confirmDelete() {
        final List<Feature> list = UiHelper.getSelectedFeatures(adapter);
        if (list != null && list.size() > 0) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.org_title_delete);
            String s = getString(R.string.org_message_delete, list.size());
            builder.setMessage(s);
            builder.setPositiveButton(getString(R.string.page_delete), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The orientation stays fixed while the worker runs and the progress dialog is
                    // shown, and it is unlocked again in both completion paths below.
                    UiHelper.applyDisplayOrientation(GeonotesListActivity.this);
                    final ProgressDialog pd = ProgressDialog.show(GeonotesListActivity.this,
                            getString(R.string.feature_deleteing), getString(R.string.uppercase_please_wait));
                    Runnable task = new Runnable() {
                        public void run() {
                            ObrovexStore store = new ObrovexStore();
                            boolean notDeleted = false;
                            Loader<List<Feature>> loader = getLoaderManager().getLoader(-3);
                            final ObrovexLoader obrovexLoader = loader != null ? (ObrovexLoader) loader
                                    : null;
                            // Features that are not editable are skipped and reported together in
                            // one toast, and a failing delete is logged and skipped; each
                            // successful delete is applied to the list on the UI thread.
                            for (final Feature feature : list) {
                                if (!ObrovexStore.isEditable(GeonotesListActivity.this, feature)) {
                                    notDeleted = true;
                                    continue;
                                }
                                try {
                                    store.deleteObrovexFeature(GeonotesListActivity.this, appId, feature);
                                } catch (Exception e) {
                                    Logger.log(Level.ERROR, "error deleting obrovex " + feature.getString("bezeichnung") + " of list: " + e.getLocalizedMessage());
                                    continue;
                                }
                                Logger.debug("Obrovex with name: " + feature.getString("bezeichnung") + " deleted!");
                                // Adapter and loader are touched only on the UI thread, because
                                // this loop runs on the worker thread.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        adapter.remove(feature);
                                        if (obrovexLoader != null) {
                                            obrovexLoader.notifyDeleted(feature);
                                        }
                                        // When this removal empties the list, this runnable does
                                        // the closing work itself and finishes the activity.
                                        if (adapter.getCount() == 0) {
                                            ObrovexLayer.getInstance(GeonotesListActivity.this).reload();
                                            setResult(23);
                                            pd.dismiss();
                                            UiHelper.unlockOrientation(GeonotesListActivity.this);
                                            GeonotesListActivity.this.finish();
                                        }
                                    }
                                });
                            }
                            if (notDeleted) {
                                UiHelper.showShortToastResAsync(GeonotesListActivity.this, R.string.feature_could_not_be_deleted);
                            }
                            // Skipped when the activity is already finishing; otherwise the layer
                            // is reloaded, result 23 is reported and the dialog is dismissed while
                            // the list stays open.
                            if (!isFinishing()) {
                                ObrovexLayer.getInstance(GeonotesListActivity.this).reload();
                                setResult(23);
                                pd.dismiss();
                                UiHelper.unlockOrientation(GeonotesListActivity.this);
                            }
                        }
                    };
                    Thread thread = new Thread(task, "deleting geonotes");
                    thread.start();
                }
            }).setNegativeButton(getString(R.string.page_cancel), null);
            builder.show();
        } else {
            UiHelper.showShortToastRes(this, R.string.no_item_selected);
        }
    }

    /**
     * Opens the editor for one feature in mode 2, identified by its id; its result returns to
     * onActivityResult under request code 31.
     */
    private void editFeature(Feature feature) {
        Intent intent = new Intent(this, ObrovexActivity.class);
        intent.putExtra("de.garverex.intent.extra.appid", appId);
        intent.putExtra("de.garverex.intent.extra.mode", 2);
        intent.putExtra("de.garverex.intent.extra.fid", feature.getID());
        // The editor's launch guard is reset right before each start.
        ObrovexActivity.resetLaunchGuard();
        startActivityForResult(intent, 31);
    }

    private ListView getListView() {
        return listView;
    }

    /**
     * Builds the union of the bounding envelopes of all checked features that have a non-empty
     * geometry; first stays true until one envelope has been taken.
     */
    private void returnSelectionExtent() {
        boolean first = true;
        double minX = 0.0;
        double minY = 0.0;
        double maxX = 0.0;
        double maxY = 0.0;
        int checkedCount = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            Feature feature = adapter.getItem(i);
            Boolean selected = (Boolean) feature.getAttributeValue("de.garverex.extra.attr.selected");
            if (selected == null || !selected) {
                continue;
            }
            // Counts checked features even when they have no geometry, so checked items without
            // usable shapes lead to the no-valid-geometry toast instead of the nothing-checked
            // toast.
            checkedCount++;
            Geometry geom = feature.getGeometry();
            if (geom != null && !geom.isEmpty()) {
                Envelope envelope = geom.getEnvelopeInternal();
                if (envelope != null && !envelope.isNull()) {
                    if (first) {
                        minX = envelope.getMinX();
                        minY = envelope.getMinY();
                        maxX = envelope.getMaxX();
                        maxY = envelope.getMaxY();
                        first = false;
                    } else {
                        if (minX > envelope.getMinX()) {
                            minX = envelope.getMinX();
                        }
                        if (minY > envelope.getMinY()) {
                            minY = envelope.getMinY();
                        }
                        if (maxX < envelope.getMaxX()) {
                            maxX = envelope.getMaxX();
                        }
                        if (maxY < envelope.getMaxY()) {
                            maxY = envelope.getMaxY();
                        }
                    }
                }
            }
        }
        if (checkedCount == 0) {
            Toast.makeText(this, R.string.obrovex_no_item_checked, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!first) {
            // extent of the checked geonotes, enlarged by 10% on each side
            double deltaX = (maxX - minX) * 0.1;
            double deltaY = (maxY - minY) * 0.1;
            // Example: minX 100 and maxX 200 give deltaX 10, so the polygon spans x from 90 to
            // 210; a single point gives zero width and no margin.
            Polygon polygon = GeometryUtil.createPolygon(minX - deltaX, minY - deltaY, maxX + deltaX, maxY + deltaY);
            Intent intent = new Intent();
            WKTWriter writer = new WKTWriter();
            String wktGeom = writer.write(polygon);
            intent.putExtra("de.garverex.intent.extra.geometry.wkt", wktGeom);
            // Result 21 carries the padded extent as WKT, and the layer is made visible before the
            // screen closes.
            setResult(21, intent);
            ObrovexLayer.getInstance(this).getModel().setVisible(true);
            finish();
            return;
        }

        Toast.makeText(this, R.string.obrovex_no_valid_geometry, Toast.LENGTH_SHORT).show();
    }

    /**
     * Writes the marker attribute on every item, then redraws the visible rows and the menu so
     * checkboxes and the menu title match the new state.
     */
    private void selectAll(boolean alsoSelect) {
        allSelected = alsoSelect;
        for (int i = 0; i < adapter.getCount(); i++) {
            Feature feature = adapter.getItem(i);
            feature.putAttribute("de.garverex.extra.attr.selected", alsoSelect);
        }
        UiHelper.refreshVisibleItems(getListView());
        invalidateOptionsMenu();
    }

    private void showGnsDialog() {
        SymbolPickerDialog dialog = new SymbolPickerDialog();
        // Uses the framework fragment manager and the tag "gns".
        dialog.show(getFragmentManager(), "gns");
    }
}
