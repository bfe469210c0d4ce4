/*
 * Stateless helpers on JTS types: measurements and aggregate turn a coordinate array into display
 * values, createPolygon and toGeometry build rectangles from one shared factory, and
 * nearestCoordinate and intersectionCoordinates pick coordinates out of other input. All values
 * are planar map units; no projection is applied.
 */
package app.geometry;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Measures and small constructions on JTS coordinates and geometries, in map units.
 */
public final class GeometryUtil {

    /**
     * One factory for every rectangle built here, with default precision and no SRID.
     */
    private static final GeometryFactory FACTORY = new GeometryFactory();

    private GeometryUtil() {
    }

    /**
     * Lengths of the first two segments (fewer when there are fewer segments), e.g. the sides of a
     * rectangle.
     */
    public static double[] measurements(Coordinate[] coordinates) {
        // Clamped to 0..2: one coordinate gives no values, five coordinates give 2.
        int count = Math.max(0, Math.min(2, coordinates.length - 1));
        double[] values = new double[count];
        for (int i = 0; i < count; i++) {
            values[i] = distance(coordinates[i], coordinates[i + 1]);
        }
        return values;
    }

    /**
     * Area of a closed ring (first and last coordinate equal, at least four coordinates), else the
     * length of the line.
     */
    public static double aggregate(Coordinate[] coordinates) {
        int n = coordinates.length;
        // A ring needs four coordinates, e.g. triangle A,B,C,A; three with equal ends is a line
        // out and back and is measured as length.
        if (n >= 4 && coordinates[0].equals2D(coordinates[n - 1])) {
            // shoelace formula
            double sum = 0.0;
            for (int i = 0; i < n - 1; i++) {
                sum += coordinates[i].x * coordinates[i + 1].y - coordinates[i + 1].x * coordinates[i].y;
            }
            // Worked: the unit square (0,0),(1,0),(1,1),(0,1),(0,0) sums 0+1+1+0 = 2, giving area
            // 1; abs makes the winding direction irrelevant.
            return Math.abs(sum) / 2.0;
        }
        double length = 0.0;
        for (int i = 1; i < n; i++) {
            length += distance(coordinates[i - 1], coordinates[i]);
        }
        return length;
    }

    public static double distance(Coordinate c1, Coordinate c2) {
        return c1.distance(c2);
    }

    /**
     * Rectangle with the given corners; a box of zero size gives a collapsed polygon, not a point.
     */
    public static Polygon createPolygon(double minX, double minY, double maxX, double maxY) {
        // Counter-clockwise from (minX,minY) when min is below max, and closed by repeating the
        // first corner, as JTS requires.
        return FACTORY.createPolygon(new Coordinate[]{
                new Coordinate(minX, minY), new Coordinate(maxX, minY), new Coordinate(maxX, maxY),
                new Coordinate(minX, maxY), new Coordinate(minX, minY)});
    }

    /**
     * The envelope widened by buffer on each side as a rectangle; null for a null envelope.
     */
    public static Geometry toGeometry(Envelope envelope, double buffer) {
        if (envelope == null || envelope.isNull()) {
            return null;
        }
        // E.g. envelope 0..10 by 0..5 with buffer 1 gives -1..11 by -1..6; a negative buffer
        // shrinks it.
        return createPolygon(envelope.getMinX() - buffer, envelope.getMinY() - buffer,
                envelope.getMaxX() + buffer, envelope.getMaxY() + buffer);
    }

    /**
     * The coordinate closest to point; null for an empty collection.
     */
    public static Coordinate nearestCoordinate(Collection<Coordinate> coordinates, Coordinate point) {
        Coordinate nearest = null;
        // Starts at MAX_VALUE so the first coordinate is always taken; on a tie the earlier one
        // wins, since only a smaller distance replaces it.
        double best = Double.MAX_VALUE;
        for (Coordinate coordinate : coordinates) {
            double d = distance(coordinate, point);
            if (d < best) {
                best = d;
                nearest = coordinate;
            }
        }
        return nearest;
    }

    /**
     * Coordinates of the part of geometry inside area: the points where it crosses the area's
     * border and, with includeVertices, also its own vertices inside the area.
     */
    public static List<Coordinate> intersectionCoordinates(Geometry geometry, Geometry area, boolean includeVertices) {
        List<Coordinate> result = new ArrayList<>();
        Geometry intersection = geometry.intersection(area);
        if (intersection.isEmpty()) {
            return result;
        }
        Set<Coordinate> vertices = new HashSet<>();
        // Without vertices, every coordinate of the geometry itself is remembered so it can be
        // filtered out below, leaving only points made by the cut.
        if (!includeVertices) {
            for (Coordinate vertex : geometry.getCoordinates()) {
                vertices.add(vertex);
            }
        }
        for (Coordinate coordinate : intersection.getCoordinates()) {
            // Coordinate equality is 2D, so a vertex with a different z still matches and is
            // dropped.
            if (includeVertices || !vertices.contains(coordinate)) {
                result.add(coordinate);
            }
        }
        return result;
    }
}
