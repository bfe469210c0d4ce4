/*
 * Tests GeometryUtil on a closed 4 by 3 rectangle, an open polyline and a buffered envelope.
 */
package app.geometry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;

/** A closed ring measures its area, an open line its length; a box turns into a rectangle. */
public class GeometryUtilTest {

    private static final Coordinate[] RECTANGLE = {new Coordinate(0, 0), new Coordinate(4, 0),
            new Coordinate(4, 3), new Coordinate(0, 3), new Coordinate(0, 0)};

    @Test
    public void closedRingGivesAreaOpenLineGivesLength() {
        // For the closed rectangle, measurements gives its side lengths and aggregate gives its
        // area, 4 × 3 = 12.
        assertArrayEquals(new double[]{4, 3}, GeometryUtil.measurements(RECTANGLE), 1e-9);
        assertEquals(12.0, GeometryUtil.aggregate(RECTANGLE), 1e-9);

        Coordinate[] line = {new Coordinate(0, 0), new Coordinate(3, 4), new Coordinate(3, 10)};
        // The open line's length is its segments 5 (a 3-4-5 triangle) plus 6, which is 11.
        assertEquals(11.0, GeometryUtil.aggregate(line), 1e-9);
    }

    @Test
    public void envelopeWithBufferBecomesRectangle() {
        // Envelope takes x1, x2, y1, y2, so this box is x 1..3 and y 1..2. A buffer of 1 on every
        // side gives x 0..4, y 0..3 and an area of 12.
        Geometry g = GeometryUtil.toGeometry(new Envelope(1, 3, 1, 2), 1.0);
        assertEquals(new Envelope(0, 4, 0, 3), g.getEnvelopeInternal());
        assertEquals(12.0, g.getArea(), 1e-9);
        assertNull(GeometryUtil.toGeometry(null, 1.0));
    }
}
