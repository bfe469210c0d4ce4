/*
 * Walks a geometry depth-first and collects every non-collection part in order, so a collection
 * holding a multipolygon yields its single polygons.
 */
package app.geometry;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolves nested collections into their simple geometries.
 */
public final class GeometryFlattener {

    private GeometryFlattener() {
    }

    public static List<Geometry> flatten(Geometry geometry) {
        List<Geometry> result = new ArrayList<>();
        add(geometry, result);
        return result;
    }

    private static void add(Geometry geometry, List<Geometry> result) {
        if (geometry instanceof GeometryCollection) {
            for (int i = 0; i < geometry.getNumGeometries(); i++) {
                add(geometry.getGeometryN(i), result);
            }
        } else if (geometry != null) {
            result.add(geometry);
        }
    }
}
