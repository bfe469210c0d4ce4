/*
 * Map tool that sends every tapped position straight to the presenter as a one-point stake-out
 * target; unlike the line tool it keeps no state between taps.
 */
package surveytools;

import android.graphics.Point;

import androidx.fragment.app.FragmentActivity;

import org.locationtech.jts.geom.Coordinate;

import java.util.Collections;

import app.map.gesture.AppSettings;
import de.garverex.android.map.R;
import teltanex.TeltanexPresenter;

/**
 * Stake-out target tool: the tapped (or snapped) position becomes the target point.
 */
public class PointSurveyTool extends AppSettings {
    private final TeltanexPresenter presenter;

    public PointSurveyTool(FragmentActivity activity, TeltanexPresenter presenter) {
        super(activity);
        this.presenter = presenter;
        // Snapping is switched on at construction, before start installs the tool.
        setSnapEnabled(true);
    }

    /** Installs the tool on the map. */
    public void start() {
        onPerformDefaultAction();
    }

    @Override
    protected int getMarkerStyle() {
        return -1;
    }

    @Override
    public int getHintResId() {
        return R.string.tap_on_target;
    }

    @Override
    public String formatPosition(Coordinate pos, Point pixel) {
        // Each tap starts a new stake-out with a single-element, unmodifiable list.
        presenter.startTeltanex("TELTANEX_POINT_TYPE", Collections.singletonList(pos));
        return null;
    }
}
