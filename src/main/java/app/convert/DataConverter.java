/*
 * Plugs into VersionUpdater with the app id "map.0" and short name "MAP" fixed, so callers pass
 * only a context.
 */
package app.convert;

import android.content.Context;

import de.garverex.android.exchange.versioning.VersionConverter2;
import de.garverex.android.exchange.versioning.VersionUpdater;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts the local database of the map app after an update. This version holds no SQL
 * conversion scripts, so nothing needs converting.
 */
public class DataConverter extends VersionUpdater {

    public DataConverter(Context context) {
        super(context, "map.0", "MAP", "");
    }

    @Override
    protected List<VersionConverter2> createVersionConverters(Context context, String appShortname) {
        // An empty, mutable list: the updater gets no converter steps.
        return new ArrayList<VersionConverter2>();
    }
}
