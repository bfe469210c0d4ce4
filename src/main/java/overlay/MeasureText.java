/*
 * Builds measurement label text for an overlay's pending coordinates. The coordinates are
 * summarised through GeometryHelper, and a formatted point is returned instead when the summary's
 * first value is zero.
 */
package overlay;

import app.renbenor.MeasureFormatter;
import app.label.GeometryHelper;

import android.content.Context;

import java.text.DecimalFormat;

import org.locationtech.jts.geom.Coordinate;

public class MeasureText {
    private static DecimalFormat format;

    public static String buildLabel(Context activity, GeometryOverlay overlay) {
        return buildLabelAt(activity, overlay, null);
    }

    public static String buildLabelAt(Context activity, GeometryOverlay overlay, Coordinate point) {
        if (format == null)
            format = new DecimalFormat(activity.getString(2131886443));

        double[] dimensions = GeometryHelper.instance.getSummary(overlay.toCoordinateArray());
        // A zero first summary value means nothing to measure, so the given point is formatted
        // instead.
        if (dimensions[0] == 0.0)
            return MeasureFormatter.formatCoordinate(point);

        return MeasureFormatter.formatDimensions(activity, dimensions);
    }

    public static String buildLengthLabel(Context activity, GeometryOverlay overlay, final Coordinate screenPoint) {
        if (format == null)
            format = new DecimalFormat(activity.getString(2131886443));
        double measuredLength = 0.0;
        double[] dimensions = GeometryHelper.instance.getSummary(overlay.toCoordinateArray());
        if (dimensions[0] == 0.0) {
            return MeasureFormatter.formatCoordinate(screenPoint);
        } else {
            // This label uses the third summary value, not the full dimensions.
            measuredLength = dimensions[2];
        }
        return MeasureFormatter.formatArea(activity, measuredLength);
    }
}
