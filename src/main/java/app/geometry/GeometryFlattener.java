package app.geometry;

import org.locationtech.jts.geom.Geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits geometry collections (also nested ones) into their simple parts.
 */
public final class GeometryFlattener {
    private GeometryFlattener() {
    }

    public static List<Geometry> flatten(Geometry geometry) {
        List<Geometry> parts = new ArrayList<>();
        add(geometry, parts);
        return parts;
    }

    private static void add(Geometry geometry, List<Geometry> parts) {
        if (geometry == null) {
            return;
        }
        int n = geometry.getNumGeometries();
        if (n == 1 && geometry.getGeometryN(0) == geometry) {
            parts.add(geometry);
            return;
        }
        for (int i = 0; i < n; i++) {
            add(geometry.getGeometryN(i), parts);
        }
    }
}
