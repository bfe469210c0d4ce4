/*
 * Maps a highlighted view id to a tooltip string when no text is given: info comes back untouched
 * when the id is -1 or info is non-null, one of six known view ids maps to its tooltip resource,
 * and any other id yields null.
 */
package app.ui;


import de.garverex.android.map.R;
import android.content.Context;
public class ErrorMessageResolver {

    public static String resolveMessage(Context ctx, int highlightViewId, String info) {
        int resId = -1;
        if (highlightViewId == -1 || info != null) {
            return info;
        }

        if (highlightViewId == R.id.bewohner_name) resId = R.string.tooltip_bewohner_name;
        else if (highlightViewId == R.id.bewohner_id) resId = R.string.tooltip_bewohner_id;
        else if (highlightViewId == R.id.scan_config) resId = R.string.tooltip_scan_config;
        else if (highlightViewId == R.id.ki_school_menu) resId = R.string.tooltip_ki_school_menu;
        else if (highlightViewId == R.id.hki_school_menu) resId = R.string.tooltip_hki_school_menu;
        else if (highlightViewId == R.id.dropdown_school) resId = R.string.tooltip_dropdown_school;

        if (resId == -1) {
            return null;
        }

        return ctx.getString(resId);
    }

}
