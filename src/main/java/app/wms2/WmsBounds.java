/*
 * An immutable value object: the five final fields are stored exactly as given by the constructor.
 * toString prints "srs [minX, minY, maxX, maxY]". equals and hashCode are Object's, so two boxes
 * with equal values are not equal.
 */
package app.wms2;

/**
 * A WMS bounding box: the SRS and its four bounds.
 */
public class WmsBounds {
    private final String srs;
    private final double minX;
    private final double minY;
    private final double maxX;
    private final double maxY;

    public WmsBounds(String srs, double minX, double minY, double maxX, double maxY) {
        this.srs = srs;
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    public String getSrs() {
        return srs;
    }

    public double getMinX() {
        return minX;
    }

    public double getMinY() {
        return minY;
    }

    public double getMaxX() {
        return maxX;
    }

    public double getMaxY() {
        return maxY;
    }

    @Override
    public String toString() {
        return srs + " [" + minX + ", " + minY + ", " + maxX + ", " + maxY + "]";
    }
}
