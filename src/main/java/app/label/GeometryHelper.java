/*
 * Measures polylines and labels them on a Canvas. drawLabels takes screen x,y pairs in points plus
 * one JTS coordinate per pair. For each segment it gets the length from distance, then places and
 * turns the text with midpoint, angleDegrees, readableRotation and textFlipDirection. getSummary
 * and distance pass measurement on to GeometryUtil. The class holds no per-call state and is
 * reached through instance.
 */
package app.label;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.geometry.GeometryUtil;

import app.render.ScaleUtils;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;

import kotlin.jvm.internal.Intrinsics;

public final class GeometryHelper {
    private static final DecimalFormat decimalFormat = new DecimalFormat("#,##0.00");
    public static final GeometryHelper instance = new GeometryHelper();

    private GeometryHelper() {
    }

    /**
     * atan2 yields degrees in [-180, 180]; for example, (0,0) to (1,1) gives 45.
     */
    public final double angleDegrees(float x1, float y1, float x2, float y2) {
        return Math.toDegrees(Math.atan2((double) (y2 - y1), (double) (x2 - x1)));
    }

    // Draws the length of each segment at its midpoint, rotated along the segment.
    public final void drawLabels(Canvas c, float[] points, List<? extends Coordinate> coordinates) {
        Intrinsics.checkNotNullParameter(c, "c");
        Intrinsics.checkNotNullParameter(points, "points");
        Intrinsics.checkNotNullParameter(coordinates, "coordinates");
        // Text size is 18 scaled by screen density, and it also sets the label offsets below.
        float densityScaled = ScaleUtils.densityScaled(18.0f);
        Paint paint = new Paint();
        paint.setColor(-16776961);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(densityScaled);
        // i steps over point pairs. The test i < length − 3 ensures a next pair exists, so 8
        // floats (four points) give three labels. coordinates needs at least length / 2 entries.
        for (int i = 0; i < points.length - 1; i += 2) {
            if (i < points.length - 3) {
                int segment = i / 2;
                double distance = distance(coordinates.get(segment), coordinates.get(segment + 1));
                // Segments of zero length get no label.
                if (distance > 0.0d) {
                    float[] midpoint = midpoint(points[i], points[i + 1], points[i + 2], points[i + 3]);
                    double angleDegrees = angleDegrees(points[i], points[i + 1], points[i + 2], points[i + 3]);
                    float readableRotation = readableRotation(angleDegrees);
                    // The label is pushed a quarter of the text size sideways, in the direction
                    // from textFlipDirection, and a quarter up, so the text clears the line.
                    float labelX = midpoint[0] + (((float) textFlipDirection(angleDegrees)) * densityScaled) / ((float) 4);
                    float labelY = midpoint[1] - (densityScaled / ((float) 4));
                    // save and restore confine the rotation to this one label.
                    c.save();
                    c.rotate(readableRotation, labelX, labelY);
                    c.drawText(decimalFormat.format(distance), labelX, labelY, paint);
                    c.restore();
                }
            }
        }
    }

    /**
     * Fewer than two coordinates yield three zeros. Otherwise the measurements are copied to
     * length 3, truncating or zero-padding, and slot 2 is overwritten with the aggregate. A null
     * measurement array throws.
     */
    public final double[] getSummary(Coordinate[] coordinates) {
        Intrinsics.checkNotNullParameter(coordinates, "coordinates");
        if (coordinates.length > 1) {
            double[] values = GeometryUtil.measurements(coordinates);
            double total = GeometryUtil.aggregate(coordinates);
            Intrinsics.checkNotNull(values);
            double[] copyOf = Arrays.copyOf(values, 3);
            Intrinsics.checkNotNullExpressionValue(copyOf, "copyOf(...)");
            copyOf[2] = total;
            return copyOf;
        }
        return new double[]{0.0d, 0.0d, 0.0d};
    }

    public final float[] midpoint(float x1, float y1, float x2, float y2) {
        // For example, (0,0) and (4,2) give (2,1).
        return new float[]{x1 + ((x2 - x1) / ((float) 2)), y1 + ((y2 - y1) / ((float) 2))};
    }

    public final double distance(Coordinate coordinate1, Coordinate coordinate2) {
        Intrinsics.checkNotNullParameter(coordinate1, "coordinate1");
        Intrinsics.checkNotNullParameter(coordinate2, "coordinate2");
        return GeometryUtil.distance(coordinate1, coordinate2);
    }

    /**
     * Angles in [-90, 90] are kept; angles in the left half are turned by 180 so text stays
     * upright. For example, 135 becomes 315 and -135 becomes 45. Values outside [-180, 180] give
     * 0.
     */
    public final float readableRotation(double degrees) {
        if (0.0d <= degrees && degrees <= 90.0d) {
            return (float) degrees;
        }
        if (90.0d < degrees && degrees <= 180.0d) {
            return ((float) degrees) + 180.0f;
        }
        if (-90.0d <= degrees && degrees < 0.0d) {
            return (float) degrees;
        }
        return (-180.0d <= degrees && degrees < -90.0d) ? ((float) degrees) + 180.0f : 0.0f;
    }

    /**
     * Returns 1 for [0, 90], -1 for (90, 180] and for [-90, 0), and 1 otherwise.
     */
    public final int textFlipDirection(double degrees) {
        if (0.0d <= degrees && degrees <= 90.0d) {
            return 1;
        }
        if ((90.0d < degrees && degrees <= 180.0d) || (-90.0d <= degrees && degrees < 0.0d)) {
            return -1;
        }
        if (-180.0d <= degrees) {
            int order = degrees < -90.0d ? -1 : degrees == -90.0d ? 0 : 1;
        }
        return 1;
    }
}
