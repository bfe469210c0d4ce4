/*
 * Runs the contextual action bar for selecting several survey points. The selected features live
 * in SurveyManager's static state, and the mode's title shows the count as a number, starting at
 * "0". A SelectionMenuHelper built with radius 8 handles picking points and is reset to radius 0
 * on destroy. Edit opens one screen for a single feature, or a FeatureCodeDialog for several, and
 * the code chosen there comes back through onSelect. Delete asks for confirmation first. Every
 * finishing path goes through finishMultiSelection, which resets the tag, the title, the
 * SurveyManager flags and the overlay, but leaves the action mode itself running.
 */
package de.garverex.android.map.ui;

import de.garverex.android.map.R;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import action.MenuTag;
import app.map.gesture.SelectionMenuHelper;
import app.render.SurveyRenderer;
import app.survey.FeatureCodeDialog;
import app.survey.SurveyManager;
import app.ui2.UiHelper;

import de.garverex.android.feature.Feature;
import de.garverex.android.map.ui.survey.SurveyDataActivity;

import java.util.List;

import org.locationtech.jts.geom.Geometry;

import overlay.GeometryOverlay;

public class SurveyMultiSelectCallback implements ActionMode.Callback, FeatureCodeDialog.CodeSelectionListener {

    private MapFragment mapActivity;
    /**
     * Set only while a FeatureCodeDialog is open, so onSelect can finish the right mode;
     * afterwards it is reset to null.
     */
    private ActionMode actionMode = null;
    private SelectionMenuHelper selectionMenu;
    private String layerKey;
    private String layerName;

    public SurveyMultiSelectCallback(String surveyKey, MapFragment activity, String layerName) {
        super();
        this.layerKey = surveyKey;
        this.mapActivity = activity;
        this.layerName = layerName;
        selectionMenu = new SelectionMenuHelper(mapActivity.getHostActivity(), this.layerName);
        // The radius is 8 while this mode is active, and onDestroyActionMode sets it back to 0.
        selectionMenu.setRadius(8);
        selectionMenu.onPerformDefaultAction();
    }

    private void showDeleteConfirm(ActionMode mode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mapActivity.getHostActivity());
        builder.setTitle(R.string.delete);
        builder.setMessage(R.string.multi_delete_question);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               // Nothing is deleted unless OK is pressed; cancel only closes the dialog.
               deleteFeatures(mode);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
            }

        });
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    private void deleteFeatures(ActionMode mode) {
        List<Feature> fts = SurveyManager.getSelectedFeatures();
        if (fts == null || fts.size() == 0) {
            UiHelper.showShortToastRes(mapActivity.getHostActivity(), R.string.missing_features);
        } else {
            SurveyManager surveyManager = new SurveyManager();
            int deleted = surveyManager.deletePointsByFeatures(mapActivity.getHostActivity(), fts);
            // A partial delete is reported but still finishes the selection. For example, with 5
            // selected and 3 deleted, the toast reads "2 of 5 not deleted".
            if (deleted != fts.size()) {
                UiHelper.showShortToastText(mapActivity.getHostActivity(), (fts.size() - deleted) + " of " + fts.size() + " not deleted");
            }
            SurveyRenderer.finishSurvey();
            finishMultiSelection(mode);
        }
    }

    private void editSurvey(ActionMode mode) {
        List<Feature> fts = SurveyManager.getSelectedFeatures();
        if (fts == null || fts.size() == 0) {
            UiHelper.showShortToastRes(mapActivity.getHostActivity(), R.string.missing_features);
        } else {
            // A single selected point is edited in its own screen, while several points get a
            // shared code through the dialog.
            if (fts.size() == 1) {
                SurveyManager surveyManager = new SurveyManager();
                Intent editIntent;
                // The target screen depends on whether SurveyManager reports photos for the app
                // context.
                if (surveyManager.hasPhotos(mapActivity.getAppContext())) {
                    editIntent = new Intent(mapActivity.getHostActivity(), SurveyDataActivity.class);
                } else {
                    editIntent = new Intent(mapActivity.getHostActivity(), SurveyActivity.class);
                }
                editIntent.putExtra("de.garverex.intent.extra.fid", fts.get(0).getID());
                // allowActivity is called before either screen starts, and the result returns
                // under request code 50.
                SurveyActivity.allowActivity();
                mapActivity.getHostActivity().startActivityForResult(editIntent, 50);
                finishMultiSelection(mode);
            } else {
                // The mode is kept for onSelect, because the dialog calls back later without it.
                actionMode = mode;
                FeatureCodeDialog codeDlg = new FeatureCodeDialog();
                codeDlg.setSelectionListener(this);
                codeDlg.show(mapActivity.getHostActivity().getSupportFragmentManager(), "survey.multisel.codes");
            }
        }
    }

    /**
     * Ends the selection without ending the action mode: the tag value is emptied, the count goes
     * back to "0", the SurveyManager selection is reset, and the overlay is removed and redrawn.
     */
    private void finishMultiSelection(ActionMode mode) {
        if (mode != null && mode.getTag() != null) {
            ((MenuTag) mode.getTag()).setValue(null);
            mode.setTitle("0");
        }
        SurveyManager.setAllSelected(false);
        SurveyManager.setSelectedNumber(null);
        GeometryOverlay.removeOverlay(layerKey, "MULTI_SELECTION", true);
        MapView mapView = mapActivity.getMapView();
        if (mapView != null) {
            mapView.invalidate();
        }
    }

    @Override
    public void onSelect(String code, boolean save) {
        // A null or blank code only shows a toast; the stored mode and the selection stay, so the
        // user can choose again.
        if (code == null || code.trim().length() == 0) {
            UiHelper.showShortToastRes(mapActivity.getHostActivity(), R.string.code_not_selected);
        } else {
            // " - " stands for "no code"
            if (" - ".equals(code)) {
                code = null;
            }
            SurveyManager surveyManager = new SurveyManager();
            // No feature list is passed here; the update takes its points from SurveyManager.
            boolean result = surveyManager.updatePointsCode(mapActivity.getHostActivity(), code);
            // A failed update ends the survey rendering and shows an error, but the selection is
            // finished in either case.
            if (!result) {
                SurveyRenderer.finishSurvey();
                UiHelper.showShortToastRes(mapActivity.getHostActivity(), R.string.multi_edit_error);
            }

            finishMultiSelection(actionMode);
            actionMode = null;
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        selectionMenu.setActionMode(mode);
        return true;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.menu_survey_menus) {
            if (selectionMenu == null) {
                selectionMenu = new SelectionMenuHelper(mapActivity.getHostActivity(), layerName);
                selectionMenu.setRadius(8);
            }
            selectionMenu.setActionMode(mode);
            selectionMenu.onPerformDefaultAction();
            return true;
        } else if (item.getItemId() == R.id.menu_survey_multi_edit) {
            editSurvey(mode);
            return true;
        } else if (item.getItemId() == R.id.menu_survey_multi_delete) {
            showDeleteConfirm(mode);
            return true;
        } else if (item.getItemId() == R.id.menu_survey_multi_finish) {
            finishMultiSelection(mode);
            return true;
        } else if (item.getItemId() == R.id.menu_survey_multi_deselect) {
            // The count is lowered only when SurveyManager actually removed a point. It goes from
            // "3" to "2", for example, and never below 0, while a title that is not a number
            // becomes empty.
            if (SurveyManager.deselectCurrent()) {
                try {
                    Integer no = Integer.valueOf(mode.getTitle().toString());
                    if (no > 0) {
                        mode.setTitle(String.valueOf(no -1));
                    }
                } catch (Exception e) {
                    mode.setTitle("");
                }

                // The overlay is rebuilt from the remaining selected features rather than trimmed,
                // and features whose geometry is null or empty are skipped.
                MapView mapView = mapActivity.getMapView();
                if (mapView != null) {
                    GeometryOverlay overlay = mapView.getRenderingManager().getOrCreateLayer("MULTI_SELECTION", null);
                    overlay.clear();
                    List<Feature> fts = SurveyManager.getSelectedFeatures();
                    for (Feature f: fts) {
                        Geometry g = f.getGeometry();
                        if (g == null || g.isEmpty()) {
                            continue;
                        }
                        overlay.addCoordinates(g.getCoordinates());
                    }
                    mapView.postInvalidate();
                }
            } else {
                UiHelper.showShortToastRes(mapActivity.getHostActivity(), R.string.missing_features);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Everything that needs mapActivity, including finishMultiSelection and the orientation
        // unlock, runs before the field is nulled at the end.
        mapActivity.resetSurveyFabs();
        mapActivity.reloadMap();
        mapActivity.clearActionMode();
        finishMultiSelection(mode);
        UiHelper.unlockOrientation(mapActivity.getHostActivity());
        selectionMenu.setRadius(0);
        selectionMenu = null;
        mapActivity = null;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.setTag(new MenuTag("SURVEY_MULTI_SELECTION"));
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.survey_multi_select_context, menu);
        selectionMenu.setActionMode(mode);

        // The title starts at "0" because the deselect item parses it as the selection count.
        mode.setTitle("0");

        return true;
    }
}
