package de.garverex.android.map.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import action.MenuTag;
import app.gnss.GnssLocationProvider;
import app.map.AppConstants;
import app.map.gesture.NoteMenuHelper;
import de.garverex.android.map.R;
import overlay.GeometryOverlay;
import overlay.MeasureText;
import survey.NoteMode;
import teltanex.TeltanexController;

/**
 * The map with its controls (CompoundMapView) and the survey buttons; starts the map tools'
 * action modes and gives them access to the map.
 */
public class MapFragment extends Fragment {
    private CompoundMapView compoundMapView;
    private ActionMode actionMode;
    private GnssLocationProvider gpsRequest;
    private AppConstants.GeometryAction surveyAction;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_fragment, container, false);
        compoundMapView = view.findViewById(R.id.compound_map_view);
        compoundMapView.initialize(getAppId(), requireActivity(), savedInstanceState);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.fab_survey_point).setOnClickListener(v -> startSurveyTool("de.garverex.survey.point", AppConstants.GeometryAction.SINGLE_POINT));
        view.findViewById(R.id.fab_survey_line).setOnClickListener(v -> startSurveyTool("de.garverex.survey.line", AppConstants.GeometryAction.LINE));
        view.findViewById(R.id.fab_survey_polygon).setOnClickListener(v -> startSurveyTool("de.garverex.survey.polygon", AppConstants.GeometryAction.POLYGON));
        view.findViewById(R.id.fab_survey_select).setOnClickListener(v -> startTool(R.id.menu_map_survey_select));
        view.findViewById(R.id.fab_survey_finish).setOnClickListener(v -> finishSurvey());
        // a stake-out that ran before the recreation starts again with its targets
        if (savedInstanceState != null && savedInstanceState.containsKey(teltanex.TeltanexPresenter.class.getName() + "_teltanexType")) {
            view.post(() -> actionMode = ((AppCompatActivity) requireActivity())
                    .startSupportActionMode(new TeltanexController(this, savedInstanceState)));
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (compoundMapView != null) {
            compoundMapView.saveState(outState);
        }
        if (actionMode != null && actionMode.getTag() instanceof MenuTag) {
            ((MenuTag) actionMode.getTag()).onSaveState(outState);
        }
    }

    /** Ends the running tool; its GNSS and sensors stop with it. */
    void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    public FragmentActivity getHostActivity() {
        return requireActivity();
    }

    public Context getAppContext() {
        return requireContext().getApplicationContext();
    }

    public String getAppId() {
        return getMapActivity().getAppId();
    }

    public MapView getMapView() {
        return compoundMapView != null ? compoundMapView.getMapView() : null;
    }

    public MapActivity getMapActivity() {
        return (MapActivity) requireActivity();
    }

    /**
     * Starts the tool of a map menu item; false for other items.
     */
    public boolean startTool(int menuId) {
        ActionMode.Callback callback = null;
        if (menuId == R.id.menu_map_measure) {
            callback = new MeasureMenuCallback(this);
        } else if (menuId == R.id.menu_map_multi_select) {
            callback = new MultiSelectionCallback(getAppId(), this, null);
        } else if (menuId == R.id.menu_map_geonote) {
            callback = new ObrovexSelectionCallback(getAppId(), this, null);
        } else if (menuId == R.id.menu_map_survey_select) {
            callback = new SurveyMultiSelectCallback(getAppId(), this, NoteMode.SURVEY_MULTISELECT.getKey());
        } else if (menuId == R.id.menu_map_teltanex) {
            callback = new TeltanexController(this, null);
        }
        if (callback == null) {
            return false;
        }
        actionMode = ((AppCompatActivity) requireActivity()).startSupportActionMode(callback);
        return true;
    }

    /** The survey tool of a button. */
    private void startSurveyTool(String type, AppConstants.GeometryAction action) {
        surveyAction = action;
        startNoteTool(type, action);
    }

    /** A tap tool: each tap goes to MapActivity.startWizard with its type and mode. */
    public void startNoteTool(String type, AppConstants.GeometryAction mode) {
        NoteMenuHelper tool = new NoteMenuHelper(requireActivity(), type);
        tool.setDelayEnabled(false);
        tool.setSelectionMode(mode);
        tool.onPerformDefaultAction();
    }

    /** Opens the survey editor for the line or polygon collected by the survey tool. */
    private void finishSurvey() {
        if (surveyAction == AppConstants.GeometryAction.LINE || surveyAction == AppConstants.GeometryAction.POLYGON) {
            Intent intent = new Intent(requireActivity(), SurveyActivity.class);
            intent.putExtra("de.garverex.intent.extra.geometry.action", surveyAction.ordinal());
            SurveyActivity.allowActivity();
            requireActivity().startActivityForResult(intent, 50);
        }
    }

    public void reloadMap() {
        MapView mapView = getMapView();
        if (mapView != null) {
            mapView.scheduleRepaint();
        }
    }

    public void clearActionMode() {
        actionMode = null;
    }

    private TextView getMapInfo() {
        return getMapActivity().getMapInfo();
    }

    public void clearLineMeasure() {
        getMapView().getRenderingManager().getOrCreateLayer("LINE_MEASURE", null).clear();
        getMapInfo().setText("");
        getMapView().postInvalidate();
    }

    public void updateLineMeasure() {
        GeometryOverlay overlay = getMapView().getRenderingManager().getOrCreateLayer("LINE_MEASURE", null);
        getMapInfo().setText(MeasureText.buildLabel(requireContext(), overlay));
        getMapView().postInvalidate();
    }

    /**
     * One GNSS fix; its position starts the geonote wizard.
     */
    public void startGpsPointSelection() {
        clearGpsRequest();
        gpsRequest = new GnssLocationProvider();
        gpsRequest.startLocation(requireActivity(), getAppId(), 0, fix -> {
            clearGpsRequest();
            if (fix != null && fix.coordinate != null) {
                requireActivity().runOnUiThread(() -> getMapActivity().startWizard(
                        new org.locationtech.jts.geom.GeometryFactory().createPoint(fix.coordinate),
                        fix.coordinate, NoteMode.OBROVEX.getKey(), AppConstants.GeometryAction.SINGLE_POINT, null));
            }
        });
    }

    public void clearGpsRequest() {
        if (gpsRequest != null) {
            gpsRequest.stop();
            gpsRequest = null;
        }
    }

    public void resetSurveyFabs() {
        View fabs = requireActivity().findViewById(R.id.survey_fabs);
        if (fabs != null) {
            fabs.setVisibility(View.GONE);
        }
    }

    /** Shows the zoom controls and the survey buttons again. */
    public void restoreMapControls() {
        View zoom = requireActivity().findViewById(R.id.zoomControls);
        if (zoom != null) {
            zoom.setVisibility(View.VISIBLE);
        }
        startSurvey();
    }

    /** Shows the survey buttons. */
    public void startSurvey() {
        View fabs = requireActivity().findViewById(R.id.survey_fabs);
        if (fabs != null) {
            fabs.setVisibility(View.VISIBLE);
        }
    }
}
