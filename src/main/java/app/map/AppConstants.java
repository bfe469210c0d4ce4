package app.map;

import android.content.Context;
import android.graphics.Bitmap;

import app.config.AppSettingsImpl;
import de.garverex.android.map.ui.StartActivity;

/**
  * AppConstants holds the map settings and the bitmap format of the app.
  *
  */
public class AppConstants {
    private static app.config.AppConstants mapInstance;

    /**
     * bitmap format for certain bitmaps used in the app.
     */
    final public static Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

    /**
     * Returns null until init has run.
     */
    public synchronized static app.config.AppConstants getMap() {
        return mapInstance;
    }

    /**
     * initializes the map settings (only once)
     * 
     * @param context context of this app
     */
    public static void init(final Context context) {

        // Only the first call builds the settings; later calls keep the existing instance and
        // ignore the given context.
        if (mapInstance == null) {
            // The base path is the app's external files directory, so it must be available when
            // this runs.
            final app.config.AppConstants settings = new AppSettingsImpl(-200, -1, -1, 0, -1, "MAP", -1, -1,
                    "map.0", "", "", "", "", "", StartActivity.class, context.getExternalFilesDir(null).getAbsolutePath());
            mapInstance = settings;
        }
    }

    public enum GeometryAction {
        SINGLE_POINT, POINTS, LINE, POLYGON;
    }
}
