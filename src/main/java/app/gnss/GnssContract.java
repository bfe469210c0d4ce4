/*
 * Declares the content URIs and column names used to read GNSS data from a content provider. Each
 * nested class pairs one path appended to a single base URI with the column names for that path,
 * so callers can pass both straight to a query.
 */
package app.gnss;

import android.net.Uri;

public class GnssContract {

    /**
     * Every table URI below is built from this authority, so changing it moves all five tables at
     * once.
     */
    public static final Uri BASE_URI =  Uri.parse("content://de.pilablu.provider.gnssdata");

    public static final class PpmsTable {
        public static final Uri uri = Uri.withAppendedPath(BASE_URI, "ppms4");
        /**
         * Column names must match what the provider returns for this path; a name it does not know
         * would not be found in the result cursor.
         */
        public static final String[] columns = {
                "available",
                "version",
                "input",
                "cpu_load",
                "temperature",
                "battery_capa",
                "power_supply",
                "tilt_status",
                "hw_version",
                "fw_version" };
    }

    public static final class PtlTable {
        public static final Uri uri = Uri.withAppendedPath(BASE_URI, "ptl");
        public static final String[] columns = {
                "easting", "northing", "height", "rtcm_fix",
                "trans_error"
        };
    }

    public static final class GstTable {
        public static final Uri uri = Uri.withAppendedPath(BASE_URI, "gst");
        public static final String[] columns = {"dev_pos", "dev_alt"};
    }

    public static final class GsaTable {
        public static final Uri uri = Uri.withAppendedPath(BASE_URI, "gsa");
        public static final String[] columns = {"pdop", "hdop", "vdop"};
    }

    public static final class GgaTable {
        public static final Uri uri = Uri.withAppendedPath(BASE_URI, "gga");
        public static final String[] columns = {
                "gps_quality", "longitude", "latitude", "height",
                "tracked_sats", "dgps_age", "dgps_station", "hdop",
                "geoid_height", "utc_time"
        };
    }
}
