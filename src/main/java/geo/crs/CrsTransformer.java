package geo.crs;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;

import log.Logger;
import de.garverex.android.contentprovider.SpatialContentProvider;

public class CrsTransformer {

    private final Crs source;
    private final Crs target;

    private boolean threeD = false;

    /**
     * Constructs a new CrsTransformer for the specified pair of CRS objects.
     * 
     * @param context
     *            the context used to look up the CRS without transformation support
     * @param xSourceCrs
     *            the CRS object of the source
     * @param xTargetCrs
     *            the CRS object of the target
     */
    public CrsTransformer(final Context context, final Crs xSourceCrs, final Crs xTargetCrs) {
        // Fields are assigned before the null checks, but an exception discards the instance
        // anyway.
        source = xSourceCrs;
        target = xTargetCrs;

        if (xSourceCrs == null) {
            throw new IllegalArgumentException("Transformation not possible. Source CRS is null.");
        }
        if (xTargetCrs == null) {
            throw new IllegalArgumentException("Transformation not possible. Target CRS is null.");
        }

        // The registry entry keyed "xy" marks a CRS that cannot be transformed; it is compared by
        // identity.
        final Crs lNoTransformation = CrsRegistry.lookup(context, "xy");

        if (xSourceCrs == lNoTransformation) {
            throw new IllegalArgumentException("Transformation not possible. Source CRS does not support transformation.");
        }

        if (xTargetCrs == lNoTransformation) {
            throw new IllegalArgumentException("Transformation not possible. Target CRS does not support transformation.");
        }
    }

    /**
     * Replaces the coordinate by the transformed coordinate. If the transformation fails, a {@link RuntimeException} is thrown.
     * 
     * @param context
     *            the context used to query the transformation provider
     * @param xCoordinate
     *            the coordinate to transform
     */
    public void transformCoordinate(final Context context, final Coordinate xCoordinate) {

        final ContentResolver resolver = context.getContentResolver();

        // detection of transformation for 3-dimensional coordinate
        final StringBuilder url;
        // The 3D branch needs threeD, which is never set true here, so every call takes the 2D
        // branch.
        if (!(Double.isNaN(xCoordinate.z)) && threeD) {
            url = new StringBuilder("$transform3d");
            url.append("/");
            url.append(source.getCode());
            url.append("/");
            url.append(target.getCode());
            url.append("/");
            url.append(xCoordinate.x);
            url.append("/");
            url.append(xCoordinate.y);
            url.append("/");
            url.append(xCoordinate.z);
        } else {
            // delegate to standard 2-dimensional transformation service
            url = new StringBuilder("$transform2d");
            url.append("/");
            url.append(source.getCode());
            url.append("/");
            url.append(target.getCode());
            url.append("/");
            url.append(xCoordinate.x);
            url.append("/");
            url.append(xCoordinate.y);
        }
        // The whole path is encoded as one segment, so its slashes become part of a single path
        // segment of the provider URI.
        final String lEncoded = Uri.encode(url.toString());
        final Uri lUri = Uri.withAppendedPath(SpatialContentProvider.CONTENT_URI, lEncoded);

        Cursor lCursor = null;
        try {
            // A null cursor makes moveToNext throw, which the outer catch wraps in a
            // RuntimeException.
            lCursor = resolver.query(lUri, null, null, null, null);

            // With several rows the last row wins; with none the coordinate keeps its original
            // values. z is never changed.
            while (lCursor.moveToNext()) {
                // the first column holds the geometry as WKB
                final byte[] geometryWkb = lCursor.getBlob(0);
                try {
                    final Geometry lGeometry = new WKBReader().read(geometryWkb);
                    // store the transformed values
                    xCoordinate.x = lGeometry.getCoordinate().x;
                    xCoordinate.y = lGeometry.getCoordinate().y;
                } catch (final ParseException e) {
                    final String lMessage = "gps location transform could not parse " + e.getMessage();
                    Logger.error(lMessage);
                    // This RuntimeException is caught again by the outer catch and wrapped a
                    // second time.
                    throw new RuntimeException(lMessage, e);
                }
            }

        } catch (final Exception e) {
            final String lMessage = "gps location transform " + e.getMessage();
            Logger.error(lMessage);
            throw new RuntimeException(lMessage, e);
        } finally {
            if (lCursor != null) {
                lCursor.close();
            }
        }
    }

    /**
     * Transforms the four corners of the envelope and replaces the envelope by their bounds.
     */
    public void transformEnvelope(final Context context, final Envelope xEnvelope) {

        // All four corners are transformed because a projection can rotate or bend edges, so the
        // opposite corners alone may not bound the result.
        final Coordinate c1 = new Coordinate(xEnvelope.getMinX(), xEnvelope.getMinY());
        final Coordinate c2 = new Coordinate(xEnvelope.getMaxX(), xEnvelope.getMaxY());
        final Coordinate c3 = new Coordinate(xEnvelope.getMaxX(), xEnvelope.getMinY());
        final Coordinate c4 = new Coordinate(xEnvelope.getMinX(), xEnvelope.getMaxY());

        transformCoordinate(context, c1);
        transformCoordinate(context, c2);
        transformCoordinate(context, c3);
        transformCoordinate(context, c4);

        // The envelope is changed only after all four transformations succeed; a failure leaves it
        // untouched.
        xEnvelope.init(c1, c2);
        xEnvelope.expandToInclude(c3);
        xEnvelope.expandToInclude(c4);

    }

    /**
     * Transforms all coordinates of the geometry in place.
     */
    public void transformGeometry(final Context context, final Geometry geom) {

        if (geom == null) {
            return;
        }

        // getCoordinates is relied on to return the geometry's own coordinates, so changing them
        // changes the geometry.
        final Coordinate[] points = geom.getCoordinates();
        for (final Coordinate coordinate : points) {
            transformCoordinate(context, coordinate);
        }

        // the coordinates were changed in place
        geom.geometryChanged();
    }
}
