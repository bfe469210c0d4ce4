/*
 * Maps the geometry actions shown here to localized display names from string resources, and
 * parses such names back to an action. Both lookups resolve the strings through the given context
 * on every call.
 */
package app.renbenor;

import de.garverex.android.map.R;

import android.content.Context;

import app.map.AppConstants;

public class GeometryTypes {

    /**
     * Returns the GeometryType action for an internationalized name, or null if none matches.
     */
    public static AppConstants.GeometryAction parseGeometryType(String geometryTypeName, Context context) {
        // A null or empty name returns null before the context is used.
        if (geometryTypeName == null || geometryTypeName.length() == 0) {
            return null;
        } else if (context.getString(R.string.points_name).equals(geometryTypeName)) {
            return AppConstants.GeometryAction.POINTS;
        } else if (context.getString(R.string.line_name).equals(geometryTypeName)) {
            return AppConstants.GeometryAction.LINE;
        } else if (context.getString(R.string.polygon_name).equals(geometryTypeName)) {
            return AppConstants.GeometryAction.POLYGON;
        } else {
            // Matching uses exact, case-sensitive equals against the context's current strings, so
            // a label from another locale or with different case returns null.
            return null;
        }
    }

    /**
     * Returns an internationalized String of the GeometryType action.
     */
    public static String geometryTypeName(AppConstants.GeometryAction action, Context context) {
        // A null action yields an empty string, not null, like any action without a label.
        if (null == action)
            return "";
        // SINGLE_POINT shares the points label, so parsing that label back returns POINTS, never
        // SINGLE_POINT.
        if (action == AppConstants.GeometryAction.SINGLE_POINT || action == AppConstants.GeometryAction.POINTS)
            return context.getString(R.string.points_name);
        else if (action == AppConstants.GeometryAction.LINE)
            return context.getString(R.string.line_name);
        else if (action == AppConstants.GeometryAction.POLYGON)
            return context.getString(R.string.polygon_name);
        else
            return "";
    }

}
