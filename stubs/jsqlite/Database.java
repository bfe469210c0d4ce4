// Stand-in for the SpatiaLite Java binding (jsqlite), which can't be had: a connection over
// Android's SQLite with the members the app calls. SpatiaLite's SQL functions are not available.
package jsqlite;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class Database {

    private SQLiteDatabase db;
    long changes;

    public void open(String path, int mode) throws Exception {
        close();
        int flags = SQLiteDatabase.NO_LOCALIZED_COLLATORS
                | (mode == Constants.SQLITE_OPEN_READONLY ? SQLiteDatabase.OPEN_READONLY : SQLiteDatabase.OPEN_READWRITE);
        try {
            // journal mode DELETE: the database stays one file, which the backups copy
            db = SQLiteDatabase.openDatabase(new File(path),
                    new SQLiteDatabase.OpenParams.Builder().setOpenFlags(flags).setJournalMode("DELETE").build());
        } catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
    }

    SQLiteDatabase handle() throws Exception {
        if (db == null) {
            throw new Exception("database not open");
        }
        return db;
    }

    /** Runs one statement; the rows of a query go to cb when it is given. */
    public void exec(String sql, Callback cb) throws Exception {
        Stmt stmt = prepare(sql);
        try {
            while (stmt.step()) {
                if (cb != null) {
                    String[] row = new String[stmt.column_count()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = stmt.column_string(i);
                    }
                    if (cb.newrow(row)) {
                        break;
                    }
                }
            }
        } finally {
            stmt.close();
        }
    }

    public TableResult get_table(String sql) throws Exception {
        final TableResult result = new TableResult();
        exec(sql, row -> {
            result.rows.add(row);
            return false;
        });
        return result;
    }

    public Stmt prepare(String sql) throws Exception {
        return new Stmt(this, sql);
    }

    public long last_insert_rowid() throws Exception {
        return scalar("SELECT last_insert_rowid()");
    }

    public long changes() {
        return changes;
    }

    private long scalar(String sql) throws Exception {
        try (Cursor c = handle().rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    public void close() throws Exception {
        if (db != null) {
            db.close();
            db = null;
        }
    }
}
