/*
 * Reprojects positions by querying a spatial content provider whose URI path encodes the
 * operation, the source and target SRIDs and the coordinate values. The single result column holds
 * WKB, which the JTS WKBReader turns into a Geometry. transformLocation moves an Android Location
 * from WGS 84 (SRID 4326) to a given SRID, in 3D when allowed. transformCoordinate moves a
 * Coordinate from a given SRID to 4326. Any failure is logged and gives null, never an exception.
 */
package app.gnss;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;

import de.garverex.android.contentprovider.SpatialContentProvider;
import logging.Logger;

public class LocationTransformer {

    private Location location;
    private boolean useAltitude;

    /**
     * Altitude is off by default, so this form always takes the 2D path.
     */
    public LocationTransformer(Location loc) {
        this(loc, false);
    }

    public LocationTransformer(Location loc, boolean useAltitude) {
        this.location = loc;
        this.useAltitude = useAltitude;
    }

    /**
     * Returns null at once for a null target SRID; with no rows, or only rows that fail to parse,
     * it also returns null.
     */
    public Geometry transformLocation(Context context, Integer sridTarget) {
        if (sridTarget == null)
            return null;

        Geometry geom = null;
        ContentResolver cr = context.getContentResolver();
        StringBuilder sb = new StringBuilder();
        // Takes the 3D path only when the fix has an altitude and altitude use is on; otherwise
        // the altitude is dropped even if present. Example: target 2056, longitude 8.5 and
        // latitude 47.3 give the path "$transform2d/4326/2056/8.5/47.3".
        if (location.hasAltitude() && useAltitude) {
            sb.append("$transform3d").append("/")
              .append("4326").append("/")
              .append(sridTarget).append("/")
              .append(location.getLongitude()).append("/")
              .append(location.getLatitude()).append("/")
              .append(location.getAltitude());
        } else {
            sb.append("$transform2d").append("/")
              .append("4326").append("/")
              .append(sridTarget).append("/")
              .append(location.getLongitude()).append("/")
              .append(location.getLatitude());
        }
        String path = sb.toString();
        Uri transformUri = Uri.withAppendedPath(SpatialContentProvider.CONTENT_URI, path);
        // If the resolver returns a null cursor, moveToNext throws, the outer catch logs it and
        // null is returned.
        try (Cursor cursor = cr.query(transformUri, null, null, null, null)) {
            // With several rows, the last one that parses wins; a row that fails to parse keeps
            // the previous result.
            while(cursor.moveToNext()) {
                byte[] data = cursor.getBlob(0);
                try {
                    geom = new WKBReader().read(data);
                } catch (ParseException e) {
                    Logger.log("gps location transform could not parse " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Logger.log("gps location transform " + e.getMessage());
        }
        return geom;
    }

    /**
     * The target is fixed to SRID 4326, and only the first coordinate of the returned geometry is
     * kept.
     */
    public Coordinate transformCoordinate(Context context, Coordinate coo, Integer sridSource) {
        Geometry geometry = queryTransform(context, coo, sridSource, Integer.valueOf("4326"));
        if (geometry == null)
            return null;
        return geometry.getCoordinate();
    }

    /**
     * Any null argument gives null without querying the provider.
     */
    private Geometry queryTransform(Context context, Coordinate coo, Integer sridSource, Integer sridTarget) {
        Geometry geometry = null;
        if (coo == null || sridSource == null || sridTarget == null)
            return null;

        ContentResolver cr = context.getContentResolver();
        StringBuilder sb = new StringBuilder();
        // Always a 2D request: only x and y are sent, so a z value in the coordinate is lost.
        sb.append("$transform2d").append("/")
          .append(sridSource).append("/")
          .append(sridTarget).append("/")
          .append(coo.x).append("/")
          .append(coo.y);
        String path = sb.toString();
        Uri transformUri = Uri.withAppendedPath(SpatialContentProvider.CONTENT_URI, path);
        try (Cursor cursor = cr.query(transformUri, null, null, null, null)) {
            while(cursor.moveToNext()) {
                byte[] data = cursor.getBlob(0);
                try {
                    geometry = new WKBReader().read(data);
                } catch (ParseException e) {
                    Logger.log("location transform could not parse " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Logger.log("location transform " + e.getMessage());
        }
        return geometry;
    }
}
