// Stand-in for the SpatiaLite Java binding (jsqlite): the open modes and column types it uses.
package jsqlite;

public final class Constants {

    public static final int SQLITE_OPEN_READONLY = 1;
    public static final int SQLITE_OPEN_READWRITE = 2;

    public static final int SQLITE_INTEGER = 1;
    public static final int SQLITE_FLOAT = 2;
    public static final int SQLITE3_TEXT = 3;
    public static final int SQLITE_BLOB = 4;
    public static final int SQLITE_NULL = 5;

    private Constants() {
    }
}
