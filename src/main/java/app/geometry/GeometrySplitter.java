/*
 * Unlike GeometryFlattener it goes one level deep only, so a nested collection stays whole in the
 * result.
 */
package app.geometry;

import org.locationtech.jts.geom.Geometry;

/**
 * Splits a multi-geometry or collection into its parts.
 */
public final class GeometrySplitter {

    private GeometrySplitter() {
    }

    /**
     * The direct parts of a multi-geometry or collection; a single geometry gives itself.
     */
    public static Geometry[] split(Geometry geometry) {
        // A null geometry throws NullPointerException here.
        Geometry[] parts = new Geometry[geometry.getNumGeometries()];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = geometry.getGeometryN(i);
        }
        return parts;
    }
}
