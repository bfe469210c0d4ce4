package app.renbenor;

import de.garverex.android.map.R;
import android.content.Context;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.locationtech.jts.geom.Coordinate;

/**
 * Utility class for formatting measurement values into human-readable strings.
 * <p>
 * This formatter provides methods for displaying coordinates, geometric dimensions,
 * and measurement values with two decimal places, appropriate units and labels.
 * </p>
 * <p>
 * <strong>Supported formatting types:</strong>
 * <ul>
 *   <li>Coordinates: X/Y values separated by semicolon</li>
 *   <li>Area: Square meter values with 'm²' unit</li>
 *   <li>Length: Meter values with 'm' unit</li>
 *   <li>Rectangle size: two side lengths separated by '/'</li>
 *   <li>Combined: Length and area, rectangle and area</li>
 * </ul>
 * </p>
 */
public class MeasureFormatter {

    /**
     * Shared DecimalFormat instance for number formatting.
     * Uses two decimal places and grouping separators.
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("#,##0.00");

    /**
     * Cache for map scale values.
     * Maps scale string keys to their corresponding double values.
     */
    private static Map<String, Double> scaleCache = new ConcurrentHashMap<>(4);

    /**
     * Formats an area measurement for display.
     *
     * @param context The Android context for string resource access
     * @param area    The area value in square meters
     * @return Formatted area string with label and 'm²' unit
     */
    public static String formatArea(final Context context, final double area) {
        final StringBuilder format = new StringBuilder();
        format.append(context.getString(R.string.area)).append(": ").append(decimalFormat.format(area)).append('m').append('²');
        return format.toString();
    }

    /**
     * Formats a coordinate pair for display.
     * <p>
     * Displays the X and Y coordinates separated by a semicolon.
     * </p>
     *
     * @param coord The coordinate to format
     * @return Formatted coordinate string or empty string if null
     */
    public static String formatCoordinate(final Coordinate coord) {
        if (coord != null) { return decimalFormat.format(coord.x) + "; " + decimalFormat.format(coord.y); }
        return "";
    }

    /**
     * Parses a scale value from a TextView widget.
     * <p>
     * Extracts the numeric scale value from text in the format "1 : {value}".
     * </p>
     *
     * @param scale The TextView containing the scale text
     * @return The parsed scale value as an integer, or 0 if parsing fails
     */
    public static int parseScale(final TextView scale) {
        int s = 0;
        if (scale != null) {
            String sText = "";
            if (scale.getText() != null) { sText = scale.getText().toString(); }
            // Text that does not start with "1 : " becomes "0". For "1 : 5000", substring(3)
            // leaves " 5000", which trim turns into 5000.
            sText = sText.startsWith("1 : ") ? sText.substring(3).trim() : "0";
            try {
                // Parse failures are swallowed and leave 0, which callers get as the sign of an
                // unknown scale.
                s = Integer.valueOf(sText);
            } catch (Exception e) {}
        }
        return s;
    }

    /**
     * Formats rectangle size and area dimensions for display.
     *
     * @param context                 The Android context for string resource access
     * @param rectangleAndAreaDetails Array containing two side lengths and the area
     * @return Formatted dimension string with rectangle size and area
     */
    public static String formatDimensions(final Context context, final double[] rectangleAndAreaDetails) {
        final StringBuilder format = new StringBuilder();
        return format.append(formatRectangleSize(context, rectangleAndAreaDetails)).append(' ')
                .append(formatArea(context, rectangleAndAreaDetails[2])).toString();
    }

    /**
     * Formats rectangle dimensions for display.
     * <p>
     * Displays the two side lengths separated by a forward slash.
     * </p>
     *
     * @param context                 The Android context for string resource access
     * @param rectangleAndAreaDetails Array containing two side lengths and the area
     * @return Formatted rectangle size string
     */
    public static String formatRectangleSize(final Context context, final double[] rectangleAndAreaDetails) {
        final StringBuilder format = new StringBuilder();
        return format.append(context.getString(R.string.rectangle)).append(": ").append(decimalFormat.format(rectangleAndAreaDetails[0]))
                .append('m').append(" / ").append(decimalFormat.format(rectangleAndAreaDetails[1])).append('m').toString();
    }

    /**
     * Formats a geometry's length and area for display.
     * <p>
     * Displays both measurements in a single string with appropriate labels.
     * </p>
     *
     * @param context                 The Android context for string resource access
     * @param rectangleAndAreaDetails Array whose first value is the length and third value the area
     * @return Formatted string with length and area
     */
    public static String formatLengthAndArea(final Context context, final double[] rectangleAndAreaDetails) {
        final StringBuilder format = new StringBuilder();
        return format.append(MeasureFormatter.formatLength(context, rectangleAndAreaDetails)).append(' ')
                .append(MeasureFormatter.formatArea(context, rectangleAndAreaDetails[2])).toString();
    }

    /**
     * Formats a geometry's length dimension for display.
     *
     * @param context                 The Android context for string resource access
     * @param rectangleAndAreaDetails Array whose first value is the length
     * @return Formatted length string with label and 'm' unit
     */
    public static String formatLength(final Context context, final double[] rectangleAndAreaDetails) {
        final StringBuilder format = new StringBuilder();
        format.append(context.getString(R.string.length)).append(": ").append(decimalFormat.format(rectangleAndAreaDetails[0])).append('m');
        return format.toString();
    }

    public static double getCachedScale(final String scale) {
        Double result = scaleCache.get(scale);
        // An unknown key gives 0 instead of null.
        return result != null ? result.doubleValue() : 0;
    }

    /**
     * Cache a scale-value into a map for later reuse and return the scale representation as string.
     *
     * @param scale key of the scale
     * @param value scale value
     * @return the scale as "1 : {value}"
     */
    public static String cacheScale(final String scale, final double value) {
        scaleCache.put(scale, value);
        // The cast drops the fraction: 2500.9 is shown as "1 : 2500", while the full value is kept
        // in the cache.
        return new StringBuilder().append("1 : ").append((int) value).toString();
    }
}
