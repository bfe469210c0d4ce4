/*
 * Holds one position fix as plain public fields: the coordinate, optional speed, heading and
 * accuracy, a source label, validity and differential flags, and tilt status. EMPTY stands for "no
 * fix", with every optional value null and both flags false.
 */
package app.gnss;

import org.locationtech.jts.geom.Coordinate;

public final class GnssFix {

    /**
     * Fields are public and non-final, so a change made to this shared instance is seen by every
     * holder of EMPTY.
     */
    public static final GnssFix EMPTY = new GnssFix(null, null, null, null, null, false, false,
                                                    new TiltStatus(false, null));

    public Coordinate coordinate;
    public Float speed;

    public Float heading;

    public String source;

    public Float accuracy;

    public boolean valid;
    public boolean differential;
    public TiltStatus tiltData;

    public GnssFix(Coordinate coordinate,
                   Float speed,
                   Float heading,
                   String source,
                   Float accuracy,
                   boolean valid,
                   boolean differential,
                   TiltStatus tiltData) {
        this.coordinate = coordinate;
        this.speed = speed;
        this.heading = heading;
        this.source = source;
        this.accuracy = accuracy;
        this.valid = valid;
        this.differential = differential;
        this.tiltData = tiltData;
    }

    /**
     * True only when the coordinate is null, as it is for EMPTY, whatever the other fields hold.
     */
    public boolean hasNoCoordinate() {
        return coordinate == null;
    }

}
