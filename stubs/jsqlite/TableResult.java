// Stand-in for the SpatiaLite Java binding (jsqlite): the rows of Database.get_table.
package jsqlite;

import java.util.Vector;

public class TableResult {

    /** One String[] per row, the columns in select order. */
    public Vector<String[]> rows = new Vector<>();
}
