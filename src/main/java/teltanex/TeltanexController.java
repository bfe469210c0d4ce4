/*
 * Runs the teltanex action mode. On creation it inflates the menu, starts point-target picking,
 * slides the panel in and wires the done button after a delay. Menu items stop the shared
 * presenter, then restart it through the point or line tool. Other items toggle the
 * fullscreen-panel setting, open preferences or switch to survey. Fixing a point asks for
 * confirmation, then gets a feature code from the dialog or from the remembered static code,
 * stores a survey point at the last GNSS position, opens the survey screen and stops the teltanex.
 * Ending the mode stops the presenter, hides the panel and reloads the map; the presenter's state
 * is saved through the mode's tag.
 */
package teltanex;

import app.renbenor.TextUtils2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentActivity;

import app.survey.FeatureCodeDialog;
import app.survey.SurveyManager;
import app.ui2.UiHelper;

import de.garverex.android.map.R;
import de.garverex.android.map.ui.MapFragment;
import de.garverex.android.map.ui.SurveyActivity;
import de.garverex.android.map.ui.plugins.preferences.TeltanexPreferencesActivity;
import de.garverex.android.map.ui.survey.SurveyDataActivity;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;

import action.MenuTag;

import app.map.gesture.AppSettings;

import app.map.AppConstants;

import surveytools.LineSurveyTool;
import surveytools.PointSurveyTool;

/**
 * Action mode callback for teltanex: builds the menu, shows the panel and turns a reached target
 * into a survey point.
 */
public class TeltanexController implements ActionMode.Callback, FeatureCodeDialog.CodeSelectionListener {

    private final MapFragment activity;
    /**
     * The point and line tools are both built with the same presenter, so whichever tool finishes
     * picking drives that one presenter.
     */
    private final PointSurveyTool pointTool;
    private final LineSurveyTool lineTool;
    private final TeltanexPresenter presenter;
    /**
     * Static, so it is shared by every controller and outlives a recreated controller; it is only
     * assigned in onSelect, and once set, later point fixes reuse it without showing the code
     * dialog.
     */
    private static String pendingCode;

    /**
     * The presenter must exist before both tools, which report to it; restoring state last may
     * restart a teltanex.
     */
    public TeltanexController(MapFragment activity, Bundle savedInstanceState) {
        this.activity = activity;
        this.presenter = new TeltanexPresenter(activity);
        this.pointTool = new PointSurveyTool(getHostActivity(), this.presenter);
        this.lineTool = new LineSurveyTool(getHostActivity(), this.presenter);
        this.presenter.restoreState(savedInstanceState);
    }

    private FragmentActivity getHostActivity() {
        // requireActivity throws IllegalStateException when the fragment is not attached, so the
        // constructor and every handler need an attached fragment.
        return activity.requireActivity();
    }

    public static void hideTeltanexPanel(boolean animated, MapFragment activity) {
        // Brings back the map info container that showTeltanexPanel set to GONE; this happens
        // before the panel lookup, so it runs even when the view or panel is missing.
        activity.getMapActivity().findViewById(R.id.map_info_container).setVisibility(View.VISIBLE);
        View v = activity.getView();

        if (v != null) {
            final View layout = v.findViewById(R.id.teltanex_panel);
            if (layout != null) {
                if (animated) {
                    // Slides the panel up by its own height plus 28 pixels while fading it out; it
                    // becomes INVISIBLE only when the animation ends, so it keeps its layout
                    // space.
                    layout.animate().translationY(-layout.getHeight() - 28).alpha(0.0f)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    layout.setVisibility(View.INVISIBLE);
                                }
                            });
                } else {
                    layout.setVisibility(View.INVISIBLE);
                }
                // The map controls come back at once, without waiting for the animation, and only
                // when the panel view was found.
                activity.restoreMapControls();
            }

        }
    }

    /**
     * The done button may not end the mode while a teltanex is running; the user must stop it
     * first.
     */
    private void finishOrWarn(ActionMode mode, View view) {


        if (presenter.isTeltanexActive()) {
            UiHelper.toastResAsync(getHostActivity(), R.string.teltanex_stop_before_edit);
        } else {
            mode.finish();
        }
    }

    private void attachClickListener(ViewGroup view, ActionMode mode) {
        // Looked up in the whole decor view rather than the fragment; if the button is not there
        // yet, no listener is attached and nothing retries.
        View doneButton = view.findViewById(R.id.restore_edit_mode);

        if (doneButton != null) {
            doneButton.setOnClickListener(v -> finishOrWarn(mode, v));
        }
    }

    private void updateMenu(ActionMode mode, Menu menu) {
        MenuItem menuToggle = menu.findItem(R.id.menu_toggle);
        updateToggleIcon(menuToggle);

        // The survey item shows whenever a project name exists; an empty name still counts as
        // present here, unlike the check before fixing a point.
        String currentProjectName = new SurveyManager().getProjectName(getHostActivity(), true);
        MenuItem menuVermessung = menu.findItem(R.id.menu_vermessung);
        menuVermessung.setVisible(currentProjectName != null);
    }

    private void updateToggleIcon(MenuItem menuToggle) {
        // The icon follows the per-app fullscreen-panel flag, so it is called both when the menu
        // is prepared and right after the flag is flipped.
        boolean showFullscreenPanel = AppSettings.isFullscreenPanel(activity.getAppId());
        if (showFullscreenPanel) {
            menuToggle.setIcon(2131230991);
        } else {
            menuToggle.setIcon(2131230990);
        }
    }

    private static void showTeltanexPanel(MapFragment activity) {
        // Other panels are closed and the map info container is removed from layout, so the
        // teltanex panel takes its place.
        activity.getMapActivity().closePanels();
        activity.getMapActivity().findViewById(R.id.map_info_container).setVisibility(View.GONE);
        View v = activity.getView();
        if (v != null) {
            final View layout = v.findViewById(R.id.teltanex_panel);
            if (layout != null) {

                // It is made visible first so that getY and getHeight give its laid-out position.
                // It is then moved above that spot and made transparent, and over 500 ms it
                // animates back to translation 0 and full opacity.
                layout.setVisibility(View.VISIBLE);
                float webY = layout.getY();
                int height = layout.getHeight();
                layout.setAlpha(0);
                layout.setY(-webY - height);
                layout.animate().setDuration(500).translationY(0).alpha(1.0f)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                layout.setVisibility(View.VISIBLE);
                            }
                        });
            }
        }

    }

    private void showCodesDialog() {
        FeatureCodeDialog dialog = new FeatureCodeDialog();
        // This controller receives the chosen code through onSelect, which then stores the point.
        dialog.setSelectionListener(this);
        dialog.show(getHostActivity().getSupportFragmentManager(), "de.garverex.surveycodesdialog");
    }

    private void insertSurveyPoint(String code) {

        // The description always holds the target distance; in line mode it also holds the
        // stationing, both formatted by formatDistance with two decimals.
        String beschreibung = null;
        if (presenter.isPointMode()) {
            beschreibung = "Zielentfernung : " + TeltanexPresenter.formatDistance(presenter.getTargetDistance());
        } else {
            beschreibung = String.format("Zielentfernung : %s\nStationierung: %s", TeltanexPresenter.formatDistance(presenter.getTargetDistance()), TeltanexPresenter.formatDistance(presenter.getStationing()));
        }
        float accuracy = presenter.getTargetAccuracy();
        // This is the presenter's last GNSS position, not the target itself, so the point is
        // stored where the device stands when the fix is confirmed.
        Coordinate coord = presenter.getTargetCoordinate();
        Point location = (new GeometryFactory()).createPoint(coord);

        SurveyManager surveyManager = new SurveyManager();
        // The result is read as a pair: element 0 is the feature id passed to the next activity,
        // and element 1 is the text shown to the user.
        String fid[] = surveyManager.insertSurveyPoint(getHostActivity(), location, code, -1, beschreibung, 1, accuracy, 0f, false);
        if (fid != null && fid[0] != null) {
            // A null code means the point was stored without one, so the toast also asks the user
            // to add it.
            boolean askForCode = code == null;

            String fidText = fid[1];
            fidText = fidText == null ? null : fidText;
            String toastText = null;

            // A blank display text counts as an error toast, even though the insert returned an id
            // and the survey screen still opens.
            if (TextUtils2.isNotBlank(fidText)) {
                toastText = getHostActivity().getString(R.string.insert_point_success) + " " + fidText;
                String currentSurveyNumber = SurveyManager.getCurrentSurveyNumber(getHostActivity());

                // A missing or whitespace-only current survey number adds a note to the success
                // toast.
                if (currentSurveyNumber == null || currentSurveyNumber.trim().length() == 0) {
                    toastText += "\n" + getHostActivity().getString(R.string.insert_point_empty_fnr);
                }
            } else {
                toastText = getHostActivity().getString(R.string.insert_point_error);
            }

            if (askForCode) {
                String codeRequestText = getHostActivity().getString(R.string.insert_point_info);
                toastText = toastText == null ? codeRequestText : toastText + "\n" + codeRequestText;
            }
            if (toastText != null) {
                UiHelper.toastTextAsync(getHostActivity(), toastText);
            }

            // Projects with photos open the survey data screen instead of the survey screen; both
            // get the feature id and the single-point geometry action.
            final boolean pointsWithPhotosOnly = new SurveyManager().hasPhotos(getHostActivity());
            final Class<?> startActivity = pointsWithPhotosOnly ? SurveyDataActivity.class
                    : SurveyActivity.class;
            Intent intent = new Intent(getHostActivity(), startActivity);
            intent.putExtra("de.garverex.intent.extra.fid", fid[0]);
            intent.putExtra("de.garverex.intent.extra.geometry.action", AppConstants.GeometryAction.SINGLE_POINT.ordinal());
            SurveyActivity.allowActivity();
            // The survey screen is started for a result with request code 50 on the host activity.
            getHostActivity().startActivityForResult(intent, 50);
        } else {
            UiHelper.showShortToastTextAsync(getHostActivity(), "insert into db failed");
        }
        // Always ends the teltanex, whether or not the insert worked.
        presenter.stopTeltanex();
    }

    @Override
    public void onSelect(String code, boolean ziele) {
        // The code is remembered before inserting, so the next fix point skips the dialog and
        // reuses it.
        pendingCode = code;
        insertSurveyPoint(code);

    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Runs each time the mode's menu is prepared, which refreshes the toggle icon and the
        // survey item's visibility; returning true keeps the updated menu.
        updateMenu(mode, menu);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        if (item.getItemId() == R.id.menu_toggle) {
            // Flips the stored per-app flag and only updates the icon; the mode stays open.
            boolean showFullscreenPanel = AppSettings.isFullscreenPanel(activity.getAppId());
            AppSettings.setFullscreenPanel(activity.getAppId(), !showFullscreenPanel);
            updateToggleIcon(item);

            return true;
        }

        // Any running teltanex is stopped before a new point target is picked.
        if (item.getItemId() == R.id.menu_punktvorgabe) {
            presenter.stopTeltanex();
            this.pointTool.start();
            return true;
        }

        if (item.getItemId() == R.id.menu_linienvorgabe) {
            presenter.stopTeltanex();
            // Unlike the point tool, the line tool is reset before it starts again.
            this.lineTool.reset();
            this.lineTool.start();
            return true;
        }

        if (item.getItemId() == R.id.menu_stop) {
            // Only the teltanex stops here; the action mode stays open so a new target can be
            // picked.
            presenter.stopTeltanex();

            return true;
        }

        // A point can be fixed only while a teltanex is running, a position has been received and
        // a project name is set.
        if (item.getItemId() == R.id.menu_fix_point) {

            if (presenter.isTeltanexActive()) {
                if (presenter.getTargetCoordinate() != null) {

                    // A null or empty project name blocks the fix with a toast, before any dialog
                    // is shown.
                    if(new SurveyManager().getCurrentProjectName(this.getHostActivity())==null || new SurveyManager().getCurrentProjectName(this.getHostActivity()).equals("")){
                        UiHelper.showShortToastResAsync(getHostActivity(), R.string.teltanex_please_set_projectname);
                        return true;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
                    builder.setTitle(R.string.teltanex_fix_point);
                    builder.setMessage(R.string.teltanex_fix_point_info);

                    // Add the buttons
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // With no remembered code, the code dialog opens and its onSelect
                            // stores the point; otherwise the point is stored at once with the
                            // remembered code.
                            if(pendingCode==null){
                                showCodesDialog();
                            }else{
                                insertSurveyPoint(pendingCode);
                            }

                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.dismiss();
                        }
                    });

                    builder.show();
                } else {
                    UiHelper.toastResAsync(getHostActivity(), R.string.insert_point_noinput);
                }
            } else {
                UiHelper.toastResAsync(getHostActivity(), R.string.insert_point_active);
            }
            // Every branch of fix point consumes the click, including the warning toasts for no
            // position or no running teltanex.
            return true;

        }

        // Switching to survey ends this mode, which stops teltanex through onDestroyActionMode.
        if (item.getItemId() == R.id.menu_vermessung) {
            if (presenter.isTeltanexActive()) {
                UiHelper.toastResAsync(getHostActivity(), R.string.teltanex_stop_before_edit);
            } else {
                mode.finish();
                activity.startSurvey();
            }
            return true;
        }
        // Preferences open as a separate activity started from the fragment; the mode and any
        // running teltanex are left as they are.
        if (item.getItemId() == R.id.menu_preferences) {
            final Intent intent = new Intent(getHostActivity(), TeltanexPreferencesActivity.class);
            activity.startActivity(intent);
            return true;
        }
        // Returning false leaves items not handled above to other handlers.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Ending the mode always stops the teltanex first, then clears the fragment's action mode,
        // hides the panel with animation and reloads the map.
        presenter.stopTeltanex();
        activity.clearActionMode();
        TeltanexController.hideTeltanexPanel(true, activity);
        activity.reloadMap();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The tag's onSaveState writes the presenter's state, which the constructor's restoreState
        // reads back to restart a running teltanex.
        mode.setTag(new MenuTag("TELTANEX") {
            @Override
            public void onSaveState(Bundle b) {
                presenter.saveState(b);
            }
        });

        mode.getMenuInflater().inflate(R.menu.map_menu_teltanex, menu);
        updateMenu(mode, menu);
        // The mode opens straight into point-target picking, without a menu choice.
        this.pointTool.start();
        TeltanexController.showTeltanexPanel(activity);

        final ViewGroup view = (ViewGroup) getHostActivity().getWindow().getDecorView();
        // The done button is looked up 500 ms later in the decor view; if it does not exist by
        // then, it gets no listener.
        view.postDelayed(() -> attachClickListener(view, mode), 500);

        return true;
    }

}
