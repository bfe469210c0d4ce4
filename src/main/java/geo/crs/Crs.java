/*
 * Holds one coordinate reference system as values fixed at construction: code, name, title,
 * projection, two axis directions and an extra string. Instances order by name ignoring case,
 * which the registry's sorted listing relies on.
 */
package geo.crs;

import projection.Projection;

public class Crs implements Comparable<Crs> {

    private final String name;
    private final String title;
    private final String code;
    private final String extra;

    private final Direction xAxis;
    private final Direction yAxis;

    private final Projection projection;

    public Crs(final String code,
               final String name,
               final String title,
               final Projection projection,
               final Direction xAxis,
               final Direction yAxis,
               final String extra) {
        super();
        this.name = name;
        this.title = title;
        this.code = code;
        this.extra = extra;

        this.xAxis = xAxis;
        this.yAxis = yAxis;

        this.projection = projection;

    }

    /**
     * Both names are lowercased before comparing, so "alpha" sorts before "Beta"; a null name on
     * either side throws NullPointerException.
     */
    public int compareTo(final Crs xCrs) {
        return getName().toLowerCase().compareTo(xCrs.getName().toLowerCase());
    }

    public String getTitle() {
        return title;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public Projection getProjection() {
        return projection;
    }

    public Direction getXAxis() {
        return xAxis;
    }

}
