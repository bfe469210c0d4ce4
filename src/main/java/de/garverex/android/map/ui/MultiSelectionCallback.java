/*
 * Runs a contextual action bar for a multi-selection on one map layer. The mode's MenuTag, tagged
 * "MULTI_SELECTION", holds the selected coordinates as a list, which the delete and deselect items
 * read through casts. A SelectionMenuHelper built in the constructor performs its default action
 * before any mode exists, and it is then handed the mode on create, on prepare and when the menus
 * item is tapped. Deselecting one item drops the last entry from both the tag list and the
 * "MULTI_SELECTION" overlay, and clearing removes the whole overlay. Destroying the mode reloads
 * the map, clears the selection and drops the references.
 */
package de.garverex.android.map.ui;

import de.garverex.android.map.R;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import action.MenuTag;
import app.map.gesture.SelectionMenuHelper;
import app.ui2.UiHelper;

import overlay.GeometryOverlay;

import java.util.Collection;
import java.util.List;

public class MultiSelectionCallback implements ActionMode.Callback {

    private MapFragment mapActivity;
    /**
     * Key of the layer whose "MULTI_SELECTION" overlay is removed when the selection is cleared.
     */
    private String layerKey;
    private SelectionMenuHelper selectionMenu;
    private String layerName;

    public MultiSelectionCallback(String selectionKey, MapFragment activity, String layerName) {
        super();
        this.layerKey = selectionKey;
        this.mapActivity = activity;
        this.layerName = layerName;
        selectionMenu = new SelectionMenuHelper(mapActivity.getHostActivity(), this.layerName);
        selectionMenu.onPerformDefaultAction();
    }

    private void clearSelection(ActionMode mode) {
        if (mode != null && mode.getTag() != null) {
            ((MenuTag)mode.getTag()).setValue(null);
        }
        // The tag value is reset first, and then the overlay is removed and the view redrawn, so
        // the stored list and the drawing stay in step.
        GeometryOverlay.removeOverlay(layerKey, "MULTI_SELECTION", true);
        MapView mapView = mapActivity.getMapView();
        if (mapView != null) {
            mapView.invalidate();
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        selectionMenu.setActionMode(mode);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        if (item.getItemId() == R.id.menu_multi_delete) {
            // Delete is handed to the helper only when the tag holds a non-empty collection; a
            // missing tag, a null value or an empty collection shows the missing-features toast
            // instead.
            if (selectionMenu != null && mode.getTag() != null && ((MenuTag)mode.getTag()).getValue() != null && ((Collection)((MenuTag)mode.getTag()).getValue()).size() != 0) {
                selectionMenu.notifyActionMode(mode);
            } else {
                UiHelper.showShortToastRes(mapActivity.getHostActivity(), R.string.missing_features);
            }
            return true;
        } else if (item.getItemId() == R.id.menu_multi_menus) {
            // The helper is rebuilt if it has been nulled, and then rebound to the current mode
            // before its default action runs.
            if (selectionMenu == null) {
                selectionMenu = new SelectionMenuHelper(mapActivity.getHostActivity(), layerName);
            }
            selectionMenu.setActionMode(mode);
            selectionMenu.onPerformDefaultAction();
            return true;
        } else if (item.getItemId() == R.id.menu_multi_deselect_all) {
            clearSelection(mode);
            return true;
        } else if (item.getItemId() == R.id.menu_multi_deselect) {
            // Only the newest selection is undone: with three coordinates the third is removed and
            // two remain. The overlay drops its last coordinate as well, and postInvalidate then
            // schedules the redraw.
            List coordinates = (List)((MenuTag) mode.getTag()).getValue();
            if (coordinates != null && coordinates.size()>0) {
                coordinates.remove(coordinates.size()-1);
            }
            MapView mapView = mapActivity.getMapView();
            if (mapView != null) {
                GeometryOverlay overlay = mapView.getRenderingManager().getOrCreateLayer("MULTI_SELECTION", null);
                overlay.removeLastCoordinate();
                mapView.postInvalidate();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mapActivity.reloadMap();
        mapActivity.clearActionMode();
        // Runs before mapActivity is nulled, because clearSelection reads the map view through it.
        clearSelection(mode);
        selectionMenu = null;
        mapActivity = null;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.setTag(new MenuTag("MULTI_SELECTION"));
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.multi_select_context, menu);

        // The helper gets the live mode here as well as on every prepare.
        selectionMenu.setActionMode(mode);

        return true;
    }
}
