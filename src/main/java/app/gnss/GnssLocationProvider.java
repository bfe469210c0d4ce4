/*
 * Delivers position fixes to one PositionCallback from one of three sources chosen by a source
 * setting: the platform GPS provider, a content provider whose PTL table is observed for changes,
 * or a broadcast whose extras carry plane coordinates. startLocationUpdates first runs the
 * availability checks, which return either null or a map from error key to message. Only on null
 * does it store the activity, model, listener and settings flag that the later callbacks read.
 * Each path wraps its data in a GnssFix, and sends a fix marked NO_FIX when a precision or quality
 * check fails. stop clears the listener and unregisters whichever source was started.
 */
package app.gnss;

import app.feature2.FeatureProvider;
import logging.Logger;
import de.garverex.android.map.R;
import host.MapHost;
import app.util.ModelLoader;
import app.util.TaskModelHelper;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.garverex.riwajump.model.TaskModel;

import java.util.HashMap;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;

public class GnssLocationProvider implements LocationListener  {

    /**
     * Receives every fix on the UI thread for the two external sources; for the platform GPS it is
     * called from onLocationChanged.
     */
    public interface PositionCallback {
        void onPosition(GnssFix location);
    }

    /**
     * Key passed to ModelLoader.getCachedTask when a fix needs the target SRID; set on start and
     * cleared by stop.
     */
    private String model;
    /**
     * Activity given at start; the observer, the query helpers and onLocationChanged use it, so
     * they depend on start having run and stop not yet having run.
     */
    private Activity activity;
    /**
     * Created lazily and kept, so isGpsEnabled, startLocationUpdates and stop all share the same
     * manager instance.
     */
    private LocationManager locationManager;

    /**
     * Chooses the settings store for later reads: true means default SharedPreferences, false
     * means FeatureProvider.
     */
    private boolean fromPreferences = false;
    /**
     * Set to null by stop, which makes the callbacks still in flight return without reporting
     * anything.
     */
    private PositionCallback listener;
    private ContentObserver observer;
    /**
     * Holds the RTK-fixed-only setting, which is read only when the content provider source
     * starts.
     */
    private boolean observeEnabled = false;
    private ExtrasReceiver receiver;

    /**
     * Checks whether the authority of the external GNSS data provider resolves on this device.
     */
    private boolean hasGnssDataProvider(Context context) {
        final String provider = "de.pilablu.provider.gnssdata";
        return hasContentProvider(context, provider);
    }

    private boolean hasContentProvider(Context context, String provider) {
        return context.getPackageManager().resolveContentProvider(provider, 0) != null;
    }

    private boolean hasGpsFeature(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    /**
     * Reads the RTK-fixed-only flag; the SharedPreferences path defaults to true when the key is
     * absent.
     */
    private boolean readBooleanSetting(Context context, boolean isPreferences){
        final String propertyName = context.getString(R.string.pref_rtk_fixed_only);
        if(isPreferences){
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            return preferences.getBoolean(propertyName, true);
        }
        else {
            return FeatureProvider.getBooleanPreference(context, propertyName);
        }
    }

    // return true = GPS enabled, false all others
    private boolean isGpsEnabled(Context context){
        if(!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)){
            return false;
        }
        if(locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean lacksLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED;
    }

    // the runnable is kept by the host and run once the permission result arrives
    public static void requestPermissionThen(MapHost host, Runnable runnable) {
        host.deferUntilPermission(runnable);
        ActivityCompat.requestPermissions(
                (Activity) host,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                4);
    }

    public static void requestPermission(Activity activity) {
        ActivityCompat.requestPermissions(
                activity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                4);
    }

    // read the target coordinate reference system from the task model or the preferences
    private Integer resolveSrid(Context context, String model) {
        TaskModel cachedTask = ModelLoader.getCachedTask(model);
        Integer srid = null;
        if(cachedTask != null) {
            srid = TaskModelHelper.getSrid(cachedTask);
            if(srid == null) {
                Logger.log("LocationManager model missing srid " + "");
            }
        }
        else {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            final String propertyName = "de.garverex.import.last.srid";
            // A missing key reads as 0, and 0 is rejected below, so the result stays null until a
            // positive SRID has been stored.
            int preference = preferences.getInt(propertyName, 0);

            if (preference > 0) {
                srid = preference;
            }
            else {
                Logger.log("LocationManager invalid preference srid " + preference);
            }
        }
        // The task's SRID is checked here as well; for example, a task SRID of -1 is logged and
        // turned into null.
        if(srid != null && srid <= 0) {
            Logger.log("LocationManager invalid model srid " + srid);
            srid = null;
        }
        return srid;
    }

    /**
     * Falls back to 3.0 either when the preference is absent or when FeatureProvider returns NaN.
     */
    private float readAccuracy(Context context, boolean isPreferences){
        final String propertyName = context.getString(R.string.pref_accuracy);
        if(isPreferences){
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            return preferences.getFloat(propertyName, 3.0f);
        }
        else {
            float preferenceValue = FeatureProvider.getFloatPreference(context, propertyName);
            if (Float.isNaN(preferenceValue)) {
                preferenceValue = 3.0f;
            }
            return preferenceValue;
        }
    }

    /**
     * An empty source name matches neither external case, so with no stored setting the platform
     * GPS path is used.
     */
    private String readSourceName(Context context, boolean isPreferences){
        final String propertyName = context.getString(R.string.pref_gps_source);
        if(isPreferences){
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            return preferences.getString(propertyName, "");
        }
        else {
            return FeatureProvider.getStringPreference(context, propertyName);
        }
    }

    /**
     * Only consulted when the caller passes a negative minTime; the value is in seconds.
     */
    private int readMinTime(Context context, boolean isPreferences){
        final String propertyName = context.getString(R.string.pref_min_time);
        if(isPreferences){
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            return preferences.getInt(propertyName, 0);
        }
        else {
            return FeatureProvider.getIntPreference(context, propertyName);
        }
    }

    /**
     * Reads its settings through FeatureProvider rather than SharedPreferences.
     */
    public HashMap<Integer, String> startLocation(final Activity activity, String model, final int minTime, final PositionCallback listener) {
        return startLocationUpdates(activity, false, model, minTime, listener);
    }

    // starts the internal GPS or the external GNSS source selected in the settings
    public HashMap<Integer, String> startLocationUpdates(final Activity activity, boolean isPreferences, String model, int minTime, final PositionCallback listener) {
        String sourceStr = readSourceName(activity, isPreferences);
        switch(sourceStr){
            case "de.garverex.extgps.zhd": {
                HashMap<Integer, String> result = buildAvailabilityErrors(activity, model, true, isPreferences);
                if (result != null && !result.isEmpty()) {
                    return result;
                }
                // The fields are assigned only after the checks pass, so a failed start leaves any
                // earlier state as it was.
                this.fromPreferences = isPreferences;
                this.model = model;
                this.activity = activity;
                this.listener = listener;

                // The returned receiver is kept so that stop can unregister it.
                this.receiver = registerGpsReceiver(activity);
                return null;
            }
            case "de.garverex.extgps.gnsscom": {
                HashMap<Integer, String> result = buildAvailabilityErrors(activity, model, true, isPreferences);
                if (result != null && !result.isEmpty()) {
                    return result;
                }
                this.fromPreferences = isPreferences;
                this.model = model;
                this.activity = activity;
                this.listener = listener;

                // The flag is read once here, so later changes to the setting only take effect
                // after a restart.
                this.observeEnabled = readBooleanSetting(activity, isPreferences);

                observer = createObserver(activity, isPreferences);
                // The second argument is false, so only changes to this exact URI trigger the
                // observer.
                activity.getContentResolver().registerContentObserver(GnssContract.PtlTable.uri, false, observer);
                return null;
            }
            default: {
                HashMap<Integer, String> result = buildAvailabilityErrors(activity, model, false, isPreferences);
                if (result != null && !result.isEmpty()) {
                    return result;
                }
                // Callers have to obtain the permission first, for example through
                // requestPermissionThen; reaching this point without it throws.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                    throw new RuntimeException("Should never reach here. No Permission ACCESS_FINE_LOCATION is granted.");
                }

                if (locationManager == null) {
                    locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                }
                // Checked again here, apart from the availability checks, so that the reference
                // used below is non-null and enabled.
                if (locationManager == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    HashMap<Integer, String> errors = new HashMap<>(0);
                    errors.put(3, activity.getString(R.string.gps_disabled));
                    return errors;
                }
                this.fromPreferences = isPreferences;
                this.model = model;
                this.activity = activity;
                this.listener = listener;

                if (minTime < 0) {
                    minTime = readMinTime(activity, isPreferences);
                }
                // The interval is converted to milliseconds, for example minTime 2 gives 2000 ms;
                // the minimum distance of 0 means every fix passes.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime * 1000, 0, this);
                return null;
            }
        }
    }

    /**
     * The fix passes true and false in the two flag positions where real fixes pass false and
     * true.
     */
    private void reportNoFix(){
        if(this.listener != null) {
            // a new fix per report, so no coordinate of an earlier fix is carried over
            GnssFix fix = new GnssFix(null, null, null, "NO_FIX", null, true, false, new TiltStatus(false, null));
            this.listener.onPosition(fix);
        }
    }

    private ContentObserver createObserver(final Activity activity, final boolean isPreferences){
        return new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                // The overload without a URI is routed to the PTL table URI so that both callbacks
                // share one path.
                onChange(selfChange, GnssContract.PtlTable.uri);
            }

            @Override
            public void onChange(boolean selfChange, final Uri uri) {
                final Activity current = GnssLocationProvider.this.activity;
                // Any of these being null, or the activity finishing, means stop has run or the
                // screen is closing, so the change is ignored.
                if (listener == null || observer == null || current == null || current.isFinishing()) {
                    return;
                }
                // The queries and the listener call run on the UI thread, so the listener always
                // receives these fixes there.
                current.runOnUiThread(() -> {
                    try {
                        // The coordinate is fetched first; any failure below is only logged, so a
                        // bad row sends no callback at all.
                        Coordinate coordinate = queryPtlCoordinate(uri);
                        if(coordinate == null) throw new Exception("Failed to fetch PTL data");

                        // When no GSA row exists, queryPdop returns Float.MAX_VALUE, which exceeds
                        // 5 and yields NO_FIX rather than a fix.
                        float pdop = queryPdop();
                        if (pdop > 5) {
                            reportNoFix();
                            return;
                        }

                        // GST data bundles the horizontal and vertical deviations with the quality
                        // from the GGA table.
                        final GstData gstData = queryGstData();
                        if (gstData == null) {
                            throw new Exception("Failed to fetch GST data");
                        }

                        final String gpsQual = gstData.quality;
                        // when the setting is on, only RTK fixed positions are reported
                        if (!observeEnabled || gpsQual.equals("RTK_FIXED")) {
                            if(listener != null) {
                                // The constructor receives the horizontal deviation second and the
                                // vertical deviation fifth, and the tilt status is queried fresh
                                // for each fix.
                                GnssFix location = new GnssFix(coordinate, gstData.horizontalAccuracy,
                                        readAccuracy(GnssLocationProvider.this.activity, isPreferences), gpsQual,
                                        gstData.verticalAccuracy, false, true, queryTiltData());
                                listener.onPosition(location);
                            }
                        } else {
                            reportNoFix();
                        }
                    } catch (Exception e) {
                        Logger.log("Could not get GPS GNSS data: " + e.getLocalizedMessage());
                    }
                });
            }
        };
    }

    /**
     * Registers an exported receiver for a single broadcast action; each broadcast with extras
     * becomes one fix or one NO_FIX report.
     */
    private ExtrasReceiver registerGpsReceiver(final Activity activity) {
        ExtrasReceiver receiver = new ExtrasReceiver(new ExtrasReceiver.ExtrasCallback() {

            @Override
            public void onExtras(final Bundle extras) {
                activity.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if(extras == null) throw new Exception("no ptl data");

                                    // Bundle getters return 0 for missing keys, so an incomplete
                                    // broadcast gives zero coordinates and a hdop of 0, which
                                    // passes the check below.
                                    double n = extras.getDouble("plane_e");
                                    double w = extras.getDouble("plane_n");
                                    float h = extras.getFloat("plane_h");

                                    float hdop = extras.getFloat("hdop");
                                    if(hdop > 5) {
                                        reportNoFix();
                                        return;
                                    }
                                    float VertRmsGps = extras.getFloat("xrms"); //XRMS
                                    float HoruRmsGps = extras.getFloat("yrms"); //YRMS
                                    // The mean of the two RMS values, for example 0.02 and 0.04
                                    // give 0.03, goes in as the second GnssFix argument.
                                    float speed = (VertRmsGps + HoruRmsGps) / 2;
                                    float accuracy = extras.getFloat("hrms"); //HRMS

                                    if(listener != null) {
                                        // The values are passed in the order plane_e, plane_n,
                                        // plane_h.
                                        Coordinate source = new Coordinate( n, w, h );
                                        GnssFix location = new GnssFix(source, speed, readAccuracy(activity, fromPreferences),
                                                "UNDEFINED", accuracy, false, true, new TiltStatus(false, null));
                                        listener.onPosition(location);
                                    }
                                } catch (Exception e) {
                                    Logger.log("could not get gps gnss data: " + e.getLocalizedMessage());
                                }
                            }
                        });
            }
        });
        // Exported, so that broadcasts from another app reach this receiver.
        ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.zhd.gis.broadcast.gpspoint"), ContextCompat.RECEIVER_EXPORTED);
        return receiver;
    }

    // stops all location sources and releases the references
    public void stop() {
        // Cleared first, so callbacks already queued on the UI thread return early instead of
        // reporting.
        this.listener = null;
        if(this.locationManager != null) {
            this.locationManager.removeUpdates(this);
        }
        if (observer != null) {
            try {
                // A failed unregister is ignored, and the observer reference is cleared anyway.
                activity.getContentResolver().unregisterContentObserver(observer);
            } catch(Exception e) {
            }
        }
        observer = null;
        if (receiver != null) {
            activity.unregisterReceiver(receiver);
        }
        receiver = null;
        // After this point the query helpers and onLocationChanged have no activity, so start must
        // run again before any further fixes.
        activity = null;
        model = null;
    }

    /**
     * Reads its settings through FeatureProvider rather than SharedPreferences.
     */
    public HashMap<Integer, String> checkAvailability(Context context, String model) {
        return checkAvailabilityFor(context, false, model);
    }

    /**
     * Returns null when there is nothing to report, otherwise a map from error key to message. The
     * hardware branch checks only the two external source names; any other name gives no errors
     * there.
     */
    public HashMap<Integer, String> buildAvailabilityErrors(Context context, String model, boolean isHardware, boolean isPreferences) {
        HashMap<Integer, String> errors = new HashMap<>(0);
        if(isHardware) {
            switch(readSourceName(context, isPreferences)) {
                case "de.garverex.extgps.gnsscom":
                    if(!hasGnssDataProvider(context)) {
                        String appNotInstalled = context.getString(R.string.app_not_installed, context.getString(R.string.gnss_app_name));
                        String downloadMessage = context.getString(R.string.gnsscom_download_hint);
                        errors.put(5, appNotInstalled + " - " + downloadMessage);
                    }
                    else {
                        PackageManager manager = context.getPackageManager();
                        // Asks the package manager whether this app holds the provider's read
                        // permission.
                        int result = manager.checkPermission("de.pilablu.provider.gnssdata.permission.READ", context.getPackageName());
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            String noPermisisons = context.getString(R.string.gnssdata_no_permission);
                            String noPermisisonsHint = context.getString(R.string.gnssdata_no_permission_hint);
                            errors.put(6, noPermisisons + " \n" + noPermisisonsHint);
                        }
                    }
                    break;
                case "de.garverex.extgps.zhd":
                    // The external broadcast source is only accepted when the device model string
                    // contains the expected marker.
                    if(!Build.MODEL.contains("Qpad")) {
                        String appNotInstalled = context.getString(R.string.zhd_not_available, context.getString(R.string.gnss_app_name));
                        String downloadMessage = context.getString(R.string.zhd_download_hint);
                        errors.put(7, appNotInstalled + " - " + downloadMessage);
                    }
                    break;
            }
        }
        else {
            // The else-if chain records only the first failure, in the order feature, SRID,
            // enabled; for example, a GPS device with no SRID gets key 4 even when GPS is also
            // off.
            if (!hasGpsFeature(context)) {
                errors.put(1, context.getString(R.string.gps_no_feature));
            } else if (resolveSrid(context, model) == null) {
                errors.put(4, context.getString(R.string.gps_invalid_srid));
            } else if (!isGpsEnabled(context)) {
                errors.put(3, context.getString(R.string.gps_disabled));
            }
        }
        return errors.isEmpty() ? null : errors;
    }

    /**
     * Chooses the check set from the stored source name, using the same mapping as
     * startLocationUpdates.
     */
    public HashMap<Integer, String> checkAvailabilityFor(Context context, boolean isPreferences, String model) {
        switch (readSourceName(context, isPreferences)){
            case "de.garverex.extgps.gnsscom":
            case "de.garverex.extgps.zhd": {
                return buildAvailabilityErrors(context, model, true, isPreferences);
            }
            default: {
                return buildAvailabilityErrors(context, model, false, isPreferences);
            }
        }
    }

    /**
     * Reads only the first row of the cursor; an empty cursor or any exception gives null.
     */
    private Coordinate queryPtlCoordinate(final Uri uri) {
        Coordinate coordinate = null;
        try {
            ContentResolver resolver = activity.getContentResolver();
            // The try-with-resources block closes the cursor even when a column lookup fails.
            try (Cursor c = resolver.query(uri, GnssContract.PtlTable.columns, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    double e = c.getDouble(c.getColumnIndex("easting"));
                    double n = c.getDouble(c.getColumnIndex("northing"));
                    double h = c.getDouble(c.getColumnIndex("height"));
                    coordinate = new Coordinate( e, n, h );
                }
            }
        } catch(Exception e) {
            Logger.log("Error fetching GNSS data: " + e.getLocalizedMessage());
        }
        return coordinate;
    }

    /**
     * Returns null when no row exists or a query fails; the quality is fetched through a second
     * query on the GGA table.
     */
    private GstData queryGstData() {
        GstData location =  null;
        try {
            ContentResolver resolver = activity.getContentResolver();
            try(Cursor c = resolver.query(GnssContract.GstTable.uri, GnssContract.GstTable.columns, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    float devPos = c.getFloat(c.getColumnIndex("dev_pos"));
                    float devAlt = c.getFloat(c.getColumnIndex("dev_alt"));
                    String quality = queryGpsQuality();
                    location = new GstData(devPos, devAlt, quality);
                }
            }
        }
        catch(Exception e) {
            Logger.log("Error fetching positioning data: " + e.getLocalizedMessage());
        }
        return location;
    }

    /**
     * Projection used for the single-column quality query.
     */
    private static final String [] qualityProjection = {"gps_quality"};

    /**
     * Returns UNDEFINED when no row exists or the query fails, which fails the RTK-fixed-only
     * filter.
     */
    private String queryGpsQuality() {
        String quality = "UNDEFINED";
        try {
            ContentResolver resolver = activity.getContentResolver();
            try (Cursor c = resolver.query(GnssContract.GgaTable.uri, qualityProjection, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    quality = c.getString(c.getColumnIndex("gps_quality"));
                }
            }
        } catch(Exception e) {
            Logger.log("Error fetching GPS quality data: " + e.getLocalizedMessage());
        }
        return quality;
    }

    /**
     * Starts at Float.MAX_VALUE, so any failure to read reads as the worst possible value.
     */
    private float queryPdop() {
        float pdop = Float.MAX_VALUE;
        try {
            try (Cursor c = activity.getContentResolver().query(GnssContract.GsaTable.uri, GnssContract.GsaTable.columns, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    pdop = c.getFloat(c.getColumnIndex("pdop"));
                }
            }
        } catch(Exception e) {
            Logger.log("Error fetching PDOP data: " + e.getLocalizedMessage());
        }
        return pdop;
    }

    /**
     * Tilt counts as available unless the column equals "0"; a null value throws inside the try,
     * so the result keeps available false and a null status.
     */
    private TiltStatus queryTiltData() {
        boolean available = false;
        String tiltStatus = null;
        try {
            ContentResolver resolver = activity.getContentResolver();
            try (Cursor c = resolver.query(GnssContract.PpmsTable.uri, GnssContract.PpmsTable.columns, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    String availab = c.getString(c.getColumnIndex("available"));
                    String status = c.getString(c.getColumnIndex("tilt_status"));
                    available = !availab.equals("0");
                    tiltStatus = status;
                }
            }
        } catch(Exception e) {
            Logger.log("Error fetching tilt data: " + e.getLocalizedMessage());
        }
        return new TiltStatus(available, tiltStatus);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (listener == null) {
            return;
        }
        // The location accuracy goes in as the second GnssFix argument and the vertical accuracy
        // as the fifth.
        float speed = location.getAccuracy();
        float accuracy = location.getVerticalAccuracyMeters();
        LocationTransformer locationTransformer = new LocationTransformer(location, true);
        // The SRID is resolved again for each fix, so a newly cached task takes effect without a
        // restart.
        Integer srid = resolveSrid(activity, model);

        Coordinate source = null;

        // When the SRID is missing or the transform gives no geometry, the fix is still sent, with
        // a null coordinate.
        if(srid != null) {
            Geometry geometry = locationTransformer.transformLocation(activity, srid);
            if (geometry != null && !geometry.isEmpty()) {
                source = geometry.getCoordinate();
            }
        }
        if(listener != null) {
            // The accuracy setting goes in as the third GnssFix argument; the altitude flag comes
            // from the platform location.
            float heading = readAccuracy(activity, fromPreferences);
            GnssFix fix = new GnssFix(source, speed, heading, "GPS_FIX", accuracy, false,
                    location.hasAltitude(), new TiltStatus(false, null));
            listener.onPosition(fix);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
        // the updates stay requested, so fixes come again once the provider is back on
        reportNoFix();
    }

    /**
     * Value holder that carries the values of one GST row and the GGA quality from queryGstData
     * into the observer.
     */
    private static class GstData {
        float horizontalAccuracy;
        float verticalAccuracy;
        String quality;
        GstData(float horizontalAccuracy, float verticalAccuracy, String quality) {
            this.horizontalAccuracy = horizontalAccuracy;
            this.verticalAccuracy = verticalAccuracy;
            this.quality = quality;
        }
    }
}
