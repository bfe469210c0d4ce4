/*
 * Holds a geometry together with a number, weight, title and active flag, and compares records by
 * the coordinate each geometry returns from getCoordinate.
 */
package app.survey;

import org.locationtech.jts.geom.Geometry;

public class GeometryRecord {
    private boolean active;
    private Geometry geometry;
    private Integer number;
    private String title;
    private Float weight;

    public GeometryRecord(Geometry geometry, Integer number, Float weight, boolean activeState, String title) {
        this.geometry = geometry;
        this.number = number;
        this.title = title;
        this.weight = weight;
        this.active = activeState;
    }

    public String getTitle() {
        return title;
    }
    public Float getWeight() {
        return weight;
    }
    public Integer getNumber() {
        return number;
    }
    public Geometry getGeometry() {
        return geometry;
    }

    /**
     * Returns false whenever either record, geometry or coordinate is null; otherwise compares the
     * coordinates with JTS Coordinate.equals, which looks only at x and y, so (1, 2, 5) and (1, 2,
     * 9) count as the same.
     */
    public boolean hasSameCoordinate(GeometryRecord geometryRecord) {
        if (geometryRecord == null) {
            return false;
        }
        Geometry other = geometryRecord.getGeometry();
        if (other == null) {
            return false;
        }
        if (other.getCoordinate() == null) {
            return false;
        }
        Geometry self = getGeometry();
        if (self == null) {
            return false;
        }
        if (self.getCoordinate() == null) {
            return false;
        }
        return self.getCoordinate().equals(other.getCoordinate());
    }
}
