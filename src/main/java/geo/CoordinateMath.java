/*
 * Static planar helpers on JTS coordinates with x growing east and y north; nothing is projected,
 * so all inputs must share one planar system.
 */
package geo;

import org.locationtech.jts.geom.Coordinate;

/**
 * Plane geometry on map coordinates: distances, bearings and points beside an axis.
 */
public final class CoordinateMath {

    private CoordinateMath() {
    }

    public static double distance(Coordinate c1, Coordinate c2) {
        return c1.distance(c2);
    }

    /**
     * Bearing from one point to another in degrees 0..360, counted counter-clockwise from north:
     * west is 90, south 180, east 270.
     */
    public static double azimuth(Coordinate from, Coordinate to, int decimals) {
        // The swapped atan2 arguments turn the angle counter-clockwise: from (0,0) to (-1,0) gives
        // atan2(1, 0) = 90.
        double degrees = Math.toDegrees(Math.atan2(from.x - to.x, to.y - from.y));
        return normalizeAngle(degrees, decimals);
    }

    /**
     * Foot of the perpendicular from p onto the line through a and b; the foot may lie outside
     * the segment. For a == b it is a.
     */
    public static Coordinate perpendicularFoot(Coordinate a, Coordinate b, Coordinate p) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double lengthSquared = dx * dx + dy * dy;
        if (lengthSquared == 0.0) {
            return new Coordinate(a.x, a.y);
        }
        // t is the position along a->b in units of its length: a=(0,0), b=(10,0), p=(15,2) gives
        // t=1.5 and foot (15,0), past b.
        double t = ((p.x - a.x) * dx + (p.y - a.y) * dy) / lengthSquared;
        return new Coordinate(a.x + t * dx, a.y + t * dy);
    }

    /**
     * Angle in the range 0 (inclusive) to 360 (exclusive), rounded to the given decimals.
     */
    public static double normalizeAngle(double degrees, int decimals) {
        double angle = round(((degrees % 360.0) + 360.0) % 360.0, decimals);
        // -90 first becomes 270; rounding can lift a value just below 360 to 360, e.g. 359.9996
        // with 3 decimals, which is folded to 0.
        return angle >= 360.0 ? angle - 360.0 : angle;
    }

    /**
     * The point at distance along from first in the direction of second, moved by offset at a
     * right angle to that direction (positive to the right). For first == second it is first.
     */
    public static Coordinate offsetPoint(Coordinate first, Coordinate second, double along, double offset) {
        double length = distance(first, second);
        if (length == 0.0) {
            return new Coordinate(first.x, first.y);
        }
        double ux = (second.x - first.x) / length;
        double uy = (second.y - first.y) / length;
        // (uy, -ux) is the right-hand normal: first (0,0), second (0,10), along 5, offset 2 gives
        // (2,5).
        return new Coordinate(first.x + along * ux + offset * uy, first.y + along * uy - offset * ux);
    }

    public static double round(double value, int decimals) {
        double factor = Math.pow(10, decimals);
        // Negative decimals round to tens, hundreds and so on; halves round up, as Math.round
        // does.
        return Math.round(value * factor) / factor;
    }
}
