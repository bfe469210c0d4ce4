/*
 * Maps a coordinate system's unit name to the length of one unit in metres, and derives every
 * factor the map uses from that one value. resolve normalises the name and picks the constant, and
 * each getter divides by it. Names are lower-cased with Locale.ROOT, so the device's language does
 * not change which case matches.
 */
package projection;

import android.content.Context;

import java.util.Locale;

/**
 * Unit of measure of a coordinate system ("m", "ft", "degree", ...) and its conversions to metres.
 */
public class Projection {

    /** Metres per inch, to turn screen inches into map units. */
    private static final double METERS_PER_INCH = 0.0254;

    /** Metres of one degree along the equator. */
    private static final double METERS_PER_DEGREE = 6378137.0 * Math.PI / 180.0;

    /**
     * One unit in metres; always positive, since the private constructor only gets the constants
     * passed by resolve.
     */
    private final double metersPerUnit;

    private Projection(double metersPerUnit) {
        this.metersPerUnit = metersPerUnit;
    }

    /**
     * The unit of the given name; an unknown or missing name counts as metres.
     */
    public static Projection resolve(Context context, String unitName) {
        // A null name becomes "" and falls to the default, and " FT " matches "ft".
        String name = unitName == null ? "" : unitName.trim().toLowerCase(Locale.ROOT);
        switch (name) {
            case "km":
            case "kilometer":
            case "kilometre":
                return new Projection(1000.0);
            case "cm":
            case "centimeter":
            case "centimetre":
                return new Projection(0.01);
            case "mm":
            case "millimeter":
            case "millimetre":
                return new Projection(0.001);
            case "ft":
            case "foot":
            case "feet":
                return new Projection(0.3048);
            case "us-ft":
            case "us foot":
                // US survey foot, 1200/3937 ≈ 0.3048006 m, slightly longer than the international
                // foot above.
                return new Projection(1200.0 / 3937.0);
            case "deg":
            case "degree":
            case "degrees":
            case "grad":
            case "°":
                return new Projection(METERS_PER_DEGREE);
            default:
                return new Projection(1.0);
        }
    }

    public double getMetersPerUnit() {
        return metersPerUnit;
    }

    /**
     * Map units per metre.
     */
    public double getFactor() {
        // For feet this is 1 / 0.3048 ≈ 3.2808 units per metre.
        return 1.0 / metersPerUnit;
    }

    /**
     * Map units per inch, the length the scale computations divide by the screen's dots per inch.
     */
    public double getUnitFactor() {
        // For feet this is 0.0254 / 0.3048 ≈ 0.0833 units per inch, that is 1/12 ft.
        return METERS_PER_INCH / metersPerUnit;
    }

    /**
     * Map units of one metre on the ground, the unit of the padding around a zoomed point.
     */
    public double getPixelSize() {
        return 1.0 / metersPerUnit;
    }
}
