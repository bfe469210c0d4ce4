/*
 * Drives the contextual action bar for a measuring tool on the map fragment. onCreateActionMode
 * tags the mode "MEASURE", inflates the measure menu and then runs the same preparation as
 * onPrepareActionMode: the toggle icon is redrawn from the per-app AppSettings flag, and the
 * measure helper's default action runs again. Menu taps flip that flag, clear or update the line
 * measure, or rerun the helper. On destroy the map is reloaded, the fragment's action mode is
 * cleared and both references are dropped, so an instance serves only one action mode.
 */
package de.garverex.android.map.ui;

import de.garverex.android.map.R;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import app.map.gesture.AppSettings;
import action.MenuTag;
import measure.MeasureMenuHelper;

public class MeasureMenuCallback implements ActionMode.Callback {

    private MeasureMenuHelper measureTool;
    private MapFragment mapActivity;

    public MeasureMenuCallback(MapFragment mapFragment) {
        this.mapActivity = mapFragment;
        measureTool = new MeasureMenuHelper(mapActivity.getHostActivity());
    }

    private void prepareMeasureMenu(ActionMode mode, Menu menu) {
        // show the current toggle state
        MenuItem item = menu.findItem(R.id.measure_hg);
        updateToggleIcon(item);

        // This runs on create and on every prepare, so each invalidation of the mode triggers the
        // helper's default action again.
        measureTool.onPerformDefaultAction();
    }

    private void updateToggleIcon(MenuItem item) {
        // The icon always mirrors the stored flag for the fragment's app id, not any local copy,
        // so it matches the setting after a toggle.
        if (AppSettings.isEnabledFor(mapActivity.getAppId())) {
            item.setIcon(R.drawable.ic_toggle_on_white_24dp);
        } else {
            item.setIcon(R.drawable.ic_toggle_off_white_24dp);
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        prepareMeasureMenu(mode, menu);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.measure_hg) {
            // The flag is read, written back negated, and then the icon is redrawn from the new
            // stored value; for example, true becomes false and the off icon is shown.
            boolean enabled = AppSettings.isEnabledFor(mapActivity.getAppId());
            AppSettings.setEnabledFor(mapActivity.getAppId(), !enabled);
            updateToggleIcon(item);
            return true;
        } else if (item.getItemId() == R.id.menu_measure_reset) {
            mapActivity.clearLineMeasure();
            return true;
        } else if (item.getItemId() == R.id.measure_settings) {
            measureTool.onPerformDefaultAction();
            return true;
        } else if (item.getItemId() == R.id.menu_measure_excursion) {
            mapActivity.updateLineMeasure();
            return true;
        }
        // Returning false leaves unknown item ids to other handlers.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Reload and action-mode clearing use mapActivity, so they must run before the field is
        // nulled below.
        mapActivity.reloadMap();
        mapActivity.clearActionMode();
        measureTool = null;
        mapActivity = null;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.setTag(new MenuTag("MEASURE"));
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.measure_action_context, menu);

        prepareMeasureMenu(mode, menu);

        return true;
    }
}
