/*
 * Converts screen-space outlines into model geometries for hit testing. toGeometry maps view
 * points through the viewport into coordinates and builds a closed polygon. registerBounds turns a
 * symbol's or label's rectangle, after the optional matrix, into such a polygon and registers it
 * in a RenderContext.
 */
package app.selection;

import android.graphics.Matrix;
import android.graphics.RectF;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;

import java.util.Arrays;

import app.render.MapViewport;
import de.garverex.android.feature.Feature;

/**
 * Turns what a renderer drew on screen into model geometries, so taps can be answered from it.
 */
public final class RenderUtils {
    private RenderUtils() {
    }

    /**
     * A closed polygon in model coordinates from a ring of view points (x,y pairs); the ring is
     * closed when its last point differs from the first.
     */
    public static Geometry toGeometry(MapViewport viewport, float[] viewXY, GeometryFactory factory) {
        Coordinate[] ring = viewport.fromFloatCoords(viewXY);
        // Closes the ring by appending a copy of the first coordinate, so a four-corner rectangle
        // grows from 4 to 5 points. The new Coordinate keeps both ends from being the same object.
        if (ring.length > 0 && !ring[0].equals2D(ring[ring.length - 1])) {
            ring = Arrays.copyOf(ring, ring.length + 1);
            ring[ring.length - 1] = new Coordinate(ring[0]);
        }
        // JTS rejects a ring of one to three points, so those cases give an empty polygon. Three
        // distinct view points close to four and form a triangle, while two points close to three
        // and give an empty polygon.
        if (ring.length < 4) {
            return factory.createPolygon();
        }
        return factory.createPolygon(ring);
    }

    /**
     * Registers the drawn rectangle (turned by the matrix) of a feature's symbol or label with
     * the render context; without a context nothing happens.
     */
    public static void registerBounds(MapViewport viewport, Feature feature, Matrix matrix, RectF rect,
                                      RenderContext context, GeometryFactory factory, Object unused) {
        if (context == null || rect == null) {
            return;
        }
        // The corners run top-left, top-right, bottom-right, bottom-left as x,y pairs, so
        // mapPoints can rotate or scale them in place and the ring stays a simple quadrilateral.
        float[] corners = {rect.left, rect.top, rect.right, rect.top, rect.right, rect.bottom, rect.left, rect.bottom};
        if (matrix != null) {
            matrix.mapPoints(corners);
        }
        // keepGeometry is true, so a tap can be tested against the exact turned rectangle, not
        // just its envelope.
        context.register(toGeometry(viewport, corners, factory), feature, true);
    }
}
