/*
 * Checks CoordinateMath on plain JTS coordinates. Azimuths count counter-clockwise from north, so
 * west is 90 and east is 270; offsets go to the right of the axis, and the foot of a perpendicular
 * is taken on the whole line through the two axis points.
 */
package geo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.locationtech.jts.geom.Coordinate;

/** Bearings count counter-clockwise from north; offsets lie to the right of the axis. */
public class CoordinateMathTest {

    private static final Coordinate ORIGIN = new Coordinate(0, 0);

    @Test
    public void azimuthCountsCounterClockwiseFromNorth() {
        // A delta of 0.0 requires exact values, so these cases must come out with no rounding
        // error.
        assertEquals(0.0, CoordinateMath.azimuth(ORIGIN, new Coordinate(0, 5), 0), 0.0);
        assertEquals(90.0, CoordinateMath.azimuth(ORIGIN, new Coordinate(-5, 0), 0), 0.0);
        assertEquals(180.0, CoordinateMath.azimuth(ORIGIN, new Coordinate(0, -5), 0), 0.0);
        assertEquals(270.0, CoordinateMath.azimuth(ORIGIN, new Coordinate(5, 0), 0), 0.0);
        // The point (1, 1) lies to the north-east, which is 45 degrees clockwise, so counting
        // counter-clockwise it is 360 - 45 = 315.
        assertEquals(315.0, CoordinateMath.azimuth(ORIGIN, new Coordinate(1, 1), 1), 0.0);
        // Negative angles wrap around: -10 + 360 = 350.
        assertEquals(350.0, CoordinateMath.normalizeAngle(-10.0, 0), 0.0);
    }

    @Test
    public void offsetAxisAndFootOfPerpendicular() {
        Coordinate north = new Coordinate(0, 10);
        // The point 10 along the axis from the origin toward north is (0, 10); 2 to the right of a
        // north-pointing axis moves x to 2.
        Coordinate shifted = CoordinateMath.offsetPoint(ORIGIN, north, 10, 2);
        assertEquals(2.0, shifted.x, 1e-9);
        assertEquals(10.0, shifted.y, 1e-9);

        // The point (3, -4) lies behind the origin, and its foot (0, -4) is outside the segment,
        // so the projection is not clamped to the two axis points.
        Coordinate foot = CoordinateMath.perpendicularFoot(ORIGIN, north, new Coordinate(3, -4));
        assertEquals(0.0, foot.x, 1e-9);
        assertEquals(-4.0, foot.y, 1e-9);
    }
}
