/*
 * All three accept null: isDegenerate calls it degenerate and getCoordinates yields an empty
 * array, so isExcluded passes it.
 */
package app.geometry;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;

/**
 * Checks of geometries before they are drawn.
 */
public final class GeometryUtil2 {
    private GeometryUtil2() {
    }

    /**
     * A line with fewer than two distinct points or a polygon without area draws nothing.
     */
    public static boolean isDegenerate(Geometry geometry) {
        if (geometry == null || geometry.isEmpty()) {
            return true;
        }
        if (geometry instanceof LineString) {
            // Only a plain LineString, LinearRing included, is tested; multi-lines and points fall
            // through to false.
            return geometry.getLength() == 0;
        }
        if (geometry instanceof Polygon) {
            // Zero area, e.g. a polygon whose corners lie on one line.
            return geometry.getArea() == 0;
        }
        return false;
    }

    /**
     * A geometry whose coordinates cannot be placed on the map (NaN or infinite) is left out.
     */
    public static boolean isExcluded(Geometry geometry) {
        for (Coordinate c : getCoordinates(geometry)) {
            // One bad coordinate excludes the whole geometry; z is not checked.
            if (Double.isNaN(c.x) || Double.isNaN(c.y) || Double.isInfinite(c.x) || Double.isInfinite(c.y)) {
                return true;
            }
        }
        return false;
    }

    /** The geometry's coordinates; none for null. */
    public static Coordinate[] getCoordinates(Geometry geometry) {
        // A fresh empty array, never null, so loops need no check.
        return geometry == null ? new Coordinate[0] : geometry.getCoordinates();
    }
}
