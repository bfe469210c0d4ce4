/*
 * Parses coordinate reference systems from a string-array resource on first use and caches them in
 * static state for the process. Every public method calls loadAll first, so no separate setup call
 * is needed, and the first caller's context supplies the resources. findCrs matches titles and
 * codes over the name-sorted list, then retries with the text after the last colon.
 */
package geo.crs;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import projection.Projection;
import org.apache.commons.lang3.StringUtils;
import de.garverex.android.map.R;

public class CrsRegistry {

    /**
     * Set from the definition whose code starts with an underscore; if several do, the last one in
     * the array wins.
     */
    private static Crs defaultCrs;

    /**
     * Keys are the raw first field, so a marked default is stored under "_code" even though its
     * getCode returns the code without the underscore.
     */
    private final static Map<String, Crs> crsByName = new HashMap<String, Crs>();

    /**
     * Flipped by compareAndSet before parsing, so only the first caller loads and later calls
     * return at once.
     */
    private final static AtomicBoolean loaded = new AtomicBoolean(false);

    private static Crs parseCrs(final Context xContext, final String[] pParams) {

        // store the code as is, unless it starts with the underscore character
        String code = pParams[0];
        if (code.startsWith("_")) {
            code = code.substring(1);
        }

        // optional seventh value
        String extra = StringUtils.EMPTY;
        // Fields 0 to 5 are read unconditionally, so a definition with fewer than six fields
        // throws ArrayIndexOutOfBoundsException.
        if (pParams.length > 6) {
            extra = pParams[6];
        }

        final Crs lCrs = new Crs(
                code, //
                pParams[1], //
                pParams[2], //
                Projection.resolve(xContext, pParams[3]), //
                Direction.fromLabel(pParams[4]), //
                Direction.fromLabel(pParams[5]), extra);

        return lCrs;
    }

    private static void loadAll(final Context context) {

        // load all configured CRS
        if (loaded.compareAndSet(false, true)) {

            synchronized (crsByName) {

                final Resources res = context.getResources();
                final String[] lcrsDefinitions = res.getStringArray(R.array.crs_definitions);
                for (final String lcrsDefinition : lcrsDefinitions) {
                    // code | name | title | projection | x axis | y axis [| extra]
                    final String[] params = lcrsDefinition.split("\\|");
                    final String lCode = params[0];
                    // a leading underscore marks the default CRS
                    final boolean isDefault = lCode.startsWith("_");
                    final Crs lCrs = parseCrs(context, params);
                    if (isDefault) {
                        defaultCrs = lCrs;
                    }
                    crsByName.put(lCode, lCrs);
                }
            }
        }
    }

    public static Crs lookup(final Context context, final String pCode) {

        loadAll(context);
        return crsByName.get(pCode);

    }

    public static List<Crs> listAll(final Context context) {

        loadAll(context);

        final List<Crs> lcrss = new ArrayList<Crs>(crsByName.values());
        Collections.sort(lcrss);

        return lcrss;
    }

    public static Crs findCrs(final Context context, final String pKey) {

        final List<Crs> lcrss = listAll(context);

        for (final Crs xCrs : lcrss) {
            // Each entry is checked by title, then by code, so the first entry in name order that
            // matches either one wins.
            if (StringUtils.equalsIgnoreCase(xCrs.getTitle(), pKey)) {
                return xCrs;
            }
            if (StringUtils.equalsIgnoreCase(xCrs.getCode(), pKey)) {
                return xCrs;
            }
        }

        // For "urn:x:4326" the last segment is "4326"; its length differs from the key, so a
        // second code scan runs, while a key without a colon skips it.
        final String[] params = pKey.split("\\:");
        final String lCode = params[params.length - 1];

        if (lCode.length() != pKey.length()) {
            for (final Crs xCrs : lcrss) {
                if (StringUtils.equalsIgnoreCase(xCrs.getCode(), lCode)) {
                    return xCrs;
                }
            }
        }

        return null;
    }

}
