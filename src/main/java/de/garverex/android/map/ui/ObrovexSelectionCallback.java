/*
 * Runs the contextual action bar for selecting and editing OBROVEX notes on the map. The mode is
 * tagged "OBROVEX", and the tag's value holds the currently selected Feature, which the move, edit
 * and delete items read and which deselect and delete reset to null. A NoteMenuHelper carries the
 * survey type: OBROVEX by default, OBROVEX_MOVE for moving, and it reruns its default action
 * whenever the type changes. Editing starts ObrovexActivity for a result. Deleting asks for
 * confirmation, then removes the feature through ObrovexStore and reloads the shared ObrovexLayer.
 * Destroying the mode cancels any GPS request, reloads the map, clears the selection overlay and
 * drops the references.
 */
package de.garverex.android.map.ui;

import de.garverex.android.map.R;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import app.obrovex.ObrovexStore;
import app.map.gesture.AppSettings;
import action.MenuTag;
import app.map.gesture.NoteMenuHelper;
import survey.NoteMode;
import app.map.gesture.SelectionMenuHelper;
import app.render.ObrovexLayer;
import app.ui2.UiHelper;

import de.garverex.android.feature.Feature;

import overlay.GeometryOverlay;

public class ObrovexSelectionCallback implements ActionMode.Callback {

    private NoteMenuHelper noteTool;
    private MapFragment mapActivity;
    private String layerKey;

    public ObrovexSelectionCallback(String noteKey, MapFragment mapFragment, String layerName) {
        this.layerKey = noteKey;
        this.mapActivity = mapFragment;
        noteTool = new NoteMenuHelper(mapActivity.getHostActivity(), layerName);
        noteTool.onPerformDefaultAction();
    }

    /**
     * Called on create and every prepare; if the note tool has no mode yet it falls back to
     * OBROVEX and updates the mode icon.
     */
    private void prepareNoteMenu(ActionMode mode, Menu menu) {
        // show the current toggle state
        MenuItem item = menu.findItem(R.id.menu_note_hg);
        // The toggle icon reflects the per-app AppSettings flag, the same flag that the hg item
        // flips.
        updateToggleIcon(item);

        noteTool.setActionMode(mode);
        if (noteTool.getSurveyType() == null) {
            MenuItem modeItem = menu.findItem(R.id.menu_note_mode);
            modeItem.setIcon(R.drawable.ic_hive_white_24dp);
            noteTool.setSurveyType(NoteMode.OBROVEX.toString());
            noteTool.onPerformDefaultAction();
        }
    }

    /**
     * Only the "SELECTION" overlay is removed here; the tag's selected Feature is not touched, so
     * callers that deselect also null the tag value themselves.
     */
    private void clearSelection() {
        GeometryOverlay.removeOverlay(layerKey, "SELECTION", false);
        MapView mapView = mapActivity.getMapView();
        if (mapView != null) {
            mapView.invalidate();
        }
    }

    private void updateToggleIcon(MenuItem item) {
        if (AppSettings.isEnabledFor(mapActivity.getAppId())) {
            item.setIcon(R.drawable.ic_toggle_on_white_24dp);
        } else {
            item.setIcon(R.drawable.ic_toggle_off_white_24dp);
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        prepareNoteMenu(mode, menu);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // The stored flag is negated and the icon is redrawn from the new value, as in the measure
        // menu.
        if (item.getItemId() == R.id.menu_note_hg) {
            boolean enabled = AppSettings.isEnabledFor(mapActivity.getAppId());
            AppSettings.setEnabledFor(mapActivity.getAppId(), !enabled);
            updateToggleIcon(item);
            return true;
        } else if (item.getItemId() == R.id.menu_note_mode) {
            noteTool.setActionMode(mode);
            // The mode item always returns the helper to plain OBROVEX, even while it is in move
            // mode.
            noteTool.setSurveyType(NoteMode.OBROVEX.toString());
            noteTool.onPerformDefaultAction();
            return true;
        } else if (item.getItemId() == R.id.menu_note_gps) {
            // The GPS request started here is cancelled by clearGpsRequest when the mode is
            // destroyed.
            mapActivity.startGpsPointSelection();
            return true;
        } else if (item.getItemId() == R.id.menu_note_menus) {
            // A new helper is built on each tap, keyed by the OBROVEX_SELECT mode rather than the
            // layer name.
            SelectionMenuHelper selectionMenu = new SelectionMenuHelper(mapActivity.getHostActivity(), NoteMode.OBROVEX_SELECT.getKey());
            selectionMenu.setActionMode(mode);
            selectionMenu.onPerformDefaultAction();
            return true;
        } else if (item.getItemId() == R.id.menu_note_move) {
            // Moving needs a selected Feature in the tag; without one a toast is shown and the
            // survey type is left unchanged.
            Feature sel = (Feature)((MenuTag) mode.getTag()).getValue();
            if (sel == null) {
                UiHelper.showShortToastRes(mapActivity.getHostActivity(), R.string.missing_features);
            } else {
                noteTool.setSurveyType(NoteMode.OBROVEX_MOVE.getKey());
                noteTool.onPerformDefaultAction();
            }
            return true;
        } else if (item.getItemId() == R.id.menu_note_deselect) {
            ((MenuTag) mode.getTag()).setValue(null);
            // The tag is emptied first, then the type goes back to OBROVEX and the overlay is
            // cleared, so all three forms of the selection are reset together.
            noteTool.setSurveyType(NoteMode.OBROVEX.toString());
            noteTool.onPerformDefaultAction();
            clearSelection();
            return true;
        } else if (item.getItemId() == R.id.menu_note_edit) {
            Feature sel = (Feature)((MenuTag) mode.getTag()).getValue();
            if (sel == null) {
                UiHelper.showShortToastRes(mapActivity.getHostActivity(), R.string.missing_features);
            } else {
                // The edit screen receives the selected feature's ID, and its result comes back to
                // the host activity under request code 31.
                Intent editIntent = new Intent(mapActivity.getHostActivity(), ObrovexActivity.class);
                editIntent.putExtra("de.garverex.intent.extra.appid", "map.0");
                editIntent.putExtra("de.garverex.intent.extra.mode", 2);
                editIntent.putExtra("de.garverex.intent.extra.fid", sel.getID());
                // Reset before launching so ObrovexActivity accepts this start.
                ObrovexActivity.resetLaunchGuard();
                mapActivity.getHostActivity().startActivityForResult(editIntent, 31);
            }
            return true;
        } else if (item.getItemId() == R.id.menu_note_delete) {
            Feature sel = (Feature)((MenuTag) mode.getTag()).getValue();
            final Context context = mapActivity.getHostActivity();
            if (sel == null) {
                UiHelper.showShortToastRes(context, R.string.missing_features);
            } else {
                final Feature feature = sel;
                // Only features that ObrovexStore reports as editable reach the confirmation
                // dialog; the others get the not-editable toast.
                if (ObrovexStore.isEditable(context, feature)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.delete);
                    builder.setMessage(R.string.geonotes_delete_sure);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The deletion runs only on OK. Afterwards the shared layer is
                            // reloaded, the overlay is cleared and the tag value is nulled, so
                            // that later move and edit taps see no selection.
                            ObrovexStore gnStore = new ObrovexStore();
                            gnStore.deleteObrovexFeature(context, layerKey, feature);
                            ObrovexLayer layer = ObrovexLayer.getInstance(context);
                            layer.reload();
                            clearSelection();
                            ((MenuTag) mode.getTag()).setValue(null);
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which) {
                        }

                    });
                    AlertDialog dlg = builder.create();
                    dlg.show();
                } else {
                    UiHelper.showShortToastRes(context, R.string.geonotes_not_editable);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // The GPS request is cancelled first, and the selection is cleared before mapActivity is
        // nulled, because clearSelection reads the map view through it.
        mapActivity.clearGpsRequest();
        mapActivity.reloadMap();
        mapActivity.clearActionMode();
        clearSelection();
        noteTool = null;
        mapActivity = null;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The tag starts with no selected Feature; the selection logic fills its value later.
        mode.setTag(new MenuTag("OBROVEX"));
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.note_action_context, menu);

        prepareNoteMenu(mode, menu);

        return true;
    }
}
