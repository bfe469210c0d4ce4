/*
 * Map tool that collects two taps and hands them to the presenter as a start and end pair. The
 * first formatPosition call stores its position in first. The second call uses that position,
 * clears it and starts the line stake-out. reset discards a half-entered line.
 */
package surveytools;

import android.graphics.Point;

import androidx.fragment.app.FragmentActivity;

import org.locationtech.jts.geom.Coordinate;

import java.util.Arrays;

import app.map.gesture.AppSettings;
import de.garverex.android.map.R;
import teltanex.TeltanexPresenter;

/**
 * Stake-out target tool for a line: the first tap keeps the start, the second starts the
 * stake-out along the axis from the start to it.
 */
public class LineSurveyTool extends AppSettings {
    private final TeltanexPresenter presenter;
    private Coordinate first;

    public LineSurveyTool(FragmentActivity activity, TeltanexPresenter presenter) {
        super(activity);
        this.presenter = presenter;
        // Snapping is on from construction, before start installs the tool.
        setSnapEnabled(true);
    }

    /** Installs the tool on the map. */
    public void start() {
        onPerformDefaultAction();
    }

    /** Forgets the first point. */
    public void reset() {
        first = null;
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
        if (first == null) {
            first = pos;
            return null;
        }
        Coordinate start = first;
        // first is cleared before the presenter call, so the next tap always begins a new pair.
        // Example: taps A then B start with [A, B], and a third tap C is stored as a new start.
        first = null;
        presenter.startTeltanex("TELTANEX_LINE_TYPE", Arrays.asList(start, pos));
        return null;
    }
}
