// Stand-in for the SpatiaLite Java binding (jsqlite): row callback of Database.exec.
package jsqlite;

public interface Callback {

    /** Called for each result row; returning true stops the statement. */
    boolean newrow(String[] rowdata);
}
