/*
 * Map tap handler for note and survey capture. When the context is a MapActivity, formatPosition
 * turns the tapped coordinate into a point geometry and hands it to the activity's wizard. It also
 * passes the survey type, the selection mode and any Feature held in the action mode's tag, then
 * returns null rather than text. getHintResId picks the prompt from the survey type, selection
 * mode and delay setting, and the setters change these values between taps.
 */
package app.map.gesture;

import de.garverex.android.map.R;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;

import app.map.AppConstants;

import app.ui2.UiHelper;

import de.garverex.android.feature.Feature;
import de.garverex.android.map.ui.MapActivity;

import action.MenuTag;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;

import survey.NoteMode;

/**
 * Helper class that hands a tapped map position over to the MapActivity
 */
public class NoteMenuHelper extends AppSettings {

    /**
     * One factory, shared by all instances, builds the tapped point geometries.
     */
    private static GeometryFactory geometryFactory = new GeometryFactory();
    private String surveyType;
    private androidx.appcompat.view.ActionMode actionMode;
    private AppConstants.GeometryAction selectionMode;

    /**
     * Defaults to true. It both schedules the action mode to close after a tap and selects the
     * tap-on-target hint.
     */
    private boolean delayEnabled = true;

    public NoteMenuHelper(Context context, String surveyType) {
        super(context);
        setSnapEnabled(true);
        this.surveyType = surveyType;
    }

    @Override
    protected int getMarkerStyle() {
        return -1;
    }

    @Override
    public String formatPosition(Coordinate coordinate, Point viewPoint) {
        Context c = context;
        if (c instanceof MapActivity) {
            MapActivity map = (MapActivity) c;

            // The orientation applied here is released only after startWizard.
            UiHelper.applyDisplayOrientation((Activity) c);

            Feature feature = null;

            Object tag = null;
            // A feature reaches the wizard only when an action mode exists and its tag currently
            // holds a Feature; otherwise the wizard gets null.
            if (actionMode != null) {
                tag = ((MenuTag) actionMode.getTag()).getValue();
            }
            if (tag != null && tag instanceof Feature) {
                feature = (Feature) tag;
            }

            // Move mode clears the tag callback and leaves the action mode open. Other modes
            // with delay enabled close it after 1500 ms, without blocking this thread.
            if (NoteMode.OBROVEX_MOVE.matches(surveyType)) {
                if (actionMode != null && actionMode.getTag() != null) {
                    ((MenuTag) actionMode.getTag()).setValue(null);
                }
            } else if (delayEnabled) {
                // Close the action mode after a short pause
                if (actionMode != null) {
                    // finish is posted to the map view's message queue, so it runs on the UI
                    // thread after startWizard below has already been called.
                    getMapView().postDelayed(actionMode::finish, 1500);
                }
            }

            org.locationtech.jts.geom.Point point = geometryFactory.createPoint(coordinate);
            map.startWizard(point, coordinate, surveyType, selectionMode, feature);

            UiHelper.unlockOrientation((Activity) context);
        }
        // Always returns null; for a context that is not a MapActivity, nothing else happens.
        return null;
    }

    public String getSurveyType() {
        return surveyType;
    }

    public void setSurveyType(String surveyType) {
        this.surveyType = surveyType;
    }

    public void setActionMode(androidx.appcompat.view.ActionMode actionMode) {
        this.actionMode = actionMode;
    }

    public void setSelectionMode(AppConstants.GeometryAction selectionMode) {
        this.selectionMode = selectionMode;
    }

    public void setDelayEnabled(boolean delayEnabled) {
        this.delayEnabled = delayEnabled;
    }

    @Override
    public int getHintResId() {
        // Hand-over mode takes precedence over every other setting. Types other than the point,
        // line and polygon survey strings get a tap prompt when the selection mode is unset or
        // SINGLE_POINT, and which prompt depends on delayEnabled. Every other case, such as the
        // polygon survey type or any other selection mode, returns 0.
        if (NoteMode.HAND_OVER_COORDINATE.matches(surveyType)) {
            return R.string.hand_over;
        }

        if (!"de.garverex.survey.point".equals(surveyType) &&
                !"de.garverex.survey.line".equals(surveyType) &&
                !"de.garverex.survey.polygon".equals(surveyType)) {
            if (selectionMode == null || selectionMode == AppConstants.GeometryAction.SINGLE_POINT) {
                if (delayEnabled) {
                    return R.string.tap_on_target;
                }

                return R.string.tap_on_map_note;
            }
        }

        return 0;
    }

}
