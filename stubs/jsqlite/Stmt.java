// Stand-in for the SpatiaLite Java binding (jsqlite): a prepared statement with typed binding and
// typed column access (blobs survive), over Android's SQLite.
package jsqlite;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public class Stmt {

    private final Database database;
    private final String sql;
    private final List<Object> args = new ArrayList<>();
    private Cursor cursor;
    private boolean done;

    Stmt(Database database, String sql) {
        this.database = database;
        this.sql = sql;
    }

    private void set(int pos, Object value) {
        while (args.size() < pos) {
            args.add(null);
        }
        args.set(pos - 1, value);
    }

    public void bind(int pos, long value) {
        set(pos, value);
    }

    public void bind(int pos, double value) {
        set(pos, value);
    }

    public void bind(int pos, String value) {
        set(pos, value);
    }

    public void bind(int pos, byte[] value) {
        set(pos, value);
    }

    public void bind(int pos) {
        set(pos, null);
    }

    private static void bindAll(android.database.sqlite.SQLiteProgram p, List<Object> args) {
        for (int i = 0; i < args.size(); i++) {
            Object v = args.get(i);
            if (v == null) {
                p.bindNull(i + 1);
            } else if (v instanceof Long) {
                p.bindLong(i + 1, (Long) v);
            } else if (v instanceof Double) {
                p.bindDouble(i + 1, (Double) v);
            } else if (v instanceof byte[]) {
                p.bindBlob(i + 1, (byte[]) v);
            } else {
                p.bindString(i + 1, v.toString());
            }
        }
    }

    /** Runs the statement on the first call; true while a result row is available. */
    public boolean step() throws Exception {
        try {
            if (cursor == null && !done) {
                int type = DatabaseUtils.getSqlStatementType(sql);
                if (type == DatabaseUtils.STATEMENT_SELECT || type == DatabaseUtils.STATEMENT_PRAGMA) {
                    cursor = database.handle().rawQueryWithFactory((db, driver, table, query) -> {
                        bindAll(query, args);
                        return new SQLiteCursor(driver, table, query);
                    }, sql, null, null);
                } else {
                    try (SQLiteStatement st = database.handle().compileStatement(sql)) {
                        bindAll(st, args);
                        if (type == DatabaseUtils.STATEMENT_UPDATE) {
                            database.changes = st.executeUpdateDelete();
                        } else {
                            st.execute();
                        }
                    }
                    done = true;
                }
            }
            return cursor != null && cursor.moveToNext();
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    public int column_count() {
        return cursor.getColumnCount();
    }

    public String column_name(int col) {
        return cursor.getColumnName(col);
    }

    public int column_type(int col) {
        switch (cursor.getType(col)) {
            case Cursor.FIELD_TYPE_INTEGER: return Constants.SQLITE_INTEGER;
            case Cursor.FIELD_TYPE_FLOAT: return Constants.SQLITE_FLOAT;
            case Cursor.FIELD_TYPE_STRING: return Constants.SQLITE3_TEXT;
            case Cursor.FIELD_TYPE_BLOB: return Constants.SQLITE_BLOB;
            default: return Constants.SQLITE_NULL;
        }
    }

    public long column_long(int col) {
        return cursor.getLong(col);
    }

    public double column_double(int col) {
        return cursor.getDouble(col);
    }

    public String column_string(int col) {
        return cursor.isNull(col) ? null : cursor.getString(col);
    }

    public byte[] column_bytes(int col) {
        return cursor.getBlob(col);
    }

    public void close() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        done = true;
    }
}
