/*
 * Names four axis directions, each with a lowercase label used to parse CRS definitions and
 * returned as its string form.
 */
package geo.crs;

public enum Direction {
    EAST("east"), //
    NORTH("north"), //
    WEST("west"), //
    SOUTH("south"); //

    private final String label;

    private Direction(final String pLabel) {
        label = pLabel;
    }

    /**
     * Matching ignores case, so "North" gives NORTH; unknown text or null gives null.
     */
    public static Direction fromLabel(final String pString) {
        for (final Direction d : Direction.values()) {
            if (d.getLabel().equalsIgnoreCase(pString)) {
                return d;
            }
        }
        return null;
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }
}
