/*
 * Each call to formatPosition appends to the same LINE_MEASURE layer, so the measured line grows
 * with every tap.
 */
package measure;

import android.content.Context;
import android.graphics.Point;

import org.locationtech.jts.geom.Coordinate;

import app.map.gesture.AppSettings;
import de.garverex.android.map.R;
import overlay.GeometryOverlay;
import overlay.MeasureText;

/**
 * Measure tool: each tapped (or snapped) position is added to the LINE_MEASURE overlay, whose
 * segment lengths are drawn; the returned label (sides or area) goes to the map info.
 */
public class MeasureMenuHelper extends AppSettings {

    public MeasureMenuHelper(Context context) {
        super(context);
        setSnapEnabled(true);
    }

    @Override
    protected int getMarkerStyle() {
        return -1;
    }

    @Override
    public int getHintResId() {
        return R.string.menu_map_measure;
    }

    @Override
    public String formatPosition(Coordinate pos, Point pixel) {
        GeometryOverlay overlay = getMapView().getRenderingManager().getOrCreateLayer("LINE_MEASURE", null);
        overlay.addCoordinate(pos);
        // postInvalidate schedules the redraw on the UI thread, so the new segment appears
        // whichever thread calls this.
        getMapView().postInvalidate();
        // The label is built after the point is added, so it already counts the new position.
        return MeasureText.buildLabelAt(context, overlay, pos);
    }
}
