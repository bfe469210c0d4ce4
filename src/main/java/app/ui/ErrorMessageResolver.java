package app.ui;

import android.content.Context;

import res.StringResources;
import res.ViewIds;

public class ErrorMessageResolver {

    /**
     * A given info text or an id of -1 wins and is returned as is, even if null; only with null
     * info is the view id mapped to a tooltip string.
     */
    public static String resolveMessage(Context ctx, int highlightViewId, String info) {
        int resId = -1;
        if (highlightViewId == -1 || info != null) {
            return info;
        }

        if (highlightViewId == ViewIds.bewohner_name) resId = StringResources.tooltip_bewohner_name;
        else if (highlightViewId == ViewIds.bewohner_id) resId = StringResources.tooltip_bewohner_id;
        else if (highlightViewId == ViewIds.scan_config) resId = StringResources.tooltip_scan_config;
        else if (highlightViewId == ViewIds.ki_school_menu) resId = StringResources.tooltip_ki_school_menu;
        else if (highlightViewId == ViewIds.hki_school_menu) resId = StringResources.tooltip_hki_school_menu;
        else if (highlightViewId == ViewIds.dropdown_school) resId = StringResources.tooltip_dropdown_school;

        // Unknown view ids give null, which callers treat as "no tooltip".
        if (resId == -1) {
            return null;
        }

        return ctx.getString(resId);
    }

}
