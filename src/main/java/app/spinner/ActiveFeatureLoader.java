/*
 * Loader for picklist entries that runs through AsyncTaskLoader on a background thread and yields
 * an empty list of spinner items.
 */
package app.spinner;

import android.content.AsyncTaskLoader;
import android.content.Context;

import de.garverex.android.feature.Feature;

import java.util.Collections;
import java.util.List;

/**
 * Loader für die Einträge einer Picklist.
 */
public class ActiveFeatureLoader extends AsyncTaskLoader<List<SpinnerItem>> {

    private final static String[] DEFAULT_COLUMNS = {"value", "active"};
    public final static String[] FULL_COLUMNS = {"value", "short_value",
            "external_id", "active"};
    private final static String[] EXTERNAL_ID_COLUMNS = {"external_id"};

    /**
     * True only when the "active" attribute is a number whose int value is exactly 1. Null gives
     * false, and a non-Number value throws ClassCastException.
     */
    public static boolean isActive(Feature feature) {
        Number number = (Number) feature.getAttribute("active");
        return number != null ? number.intValue() == 1 : false;
    }

    protected ActiveFeatureLoader(Context context) {
        super(context);
    }

    @Override
    public List<SpinnerItem> loadInBackground() {
        return Collections.emptyList();
    }
}
