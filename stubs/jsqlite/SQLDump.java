// Stand-in for the SpatiaLite Java binding (jsqlite): writes an SQL script (DROP TABLE IF EXISTS,
// CREATE TABLE, INSERT) of the tables whose names equal or are LIKE the given entries.
package jsqlite;

import java.io.PrintStream;
import java.util.LinkedHashSet;
import java.util.Set;

public class SQLDump {

    public enum Types { TABLE }

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private final PrintStream out;
    private final PrintStream err;
    private final Database db;

    public SQLDump(PrintStream out, PrintStream err, Database db) {
        this.out = out;
        this.err = err;
        this.db = db;
    }

    /** An empty or null array dumps every user table. */
    public void dumpByNamespaceOrTableNames(String[] namesOrPatterns, Types... types) throws Exception {
        Set<String> tables = new LinkedHashSet<>();
        String base = "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite\\_%' ESCAPE '\\'"
                + " AND name <> 'android_metadata'";
        if (namesOrPatterns == null || namesOrPatterns.length == 0) {
            collect(base + " ORDER BY name", null, tables);
        } else {
            for (String name : namesOrPatterns) {
                collect(base + " AND (name = ?1 OR name LIKE ?1) ORDER BY name", name, tables);
            }
        }
        for (String table : tables) {
            try {
                dumpTable(table);
            } catch (Exception e) {
                err.println(table + ": " + e.getMessage());
            }
        }
        out.flush();
    }

    private void collect(String sql, String arg, Set<String> tables) throws Exception {
        Stmt stmt = db.prepare(sql);
        try {
            if (arg != null) {
                stmt.bind(1, arg);
            }
            while (stmt.step()) {
                tables.add(stmt.column_string(0));
            }
        } finally {
            stmt.close();
        }
    }

    private void dumpTable(String table) throws Exception {
        String quoted = "\"" + table.replace("\"", "\"\"") + "\"";
        Stmt create = db.prepare("SELECT sql FROM sqlite_master WHERE type = 'table' AND name = ?");
        String createSql;
        try {
            create.bind(1, table);
            createSql = create.step() ? create.column_string(0) : null;
        } finally {
            create.close();
        }
        out.println("DROP TABLE IF EXISTS " + quoted + ";");
        out.println(createSql + ";");
        Stmt rows = db.prepare("SELECT * FROM " + quoted);
        try {
            while (rows.step()) {
                StringBuilder sb = new StringBuilder("INSERT INTO ").append(quoted).append(" VALUES(");
                for (int i = 0; i < rows.column_count(); i++) {
                    if (i > 0) {
                        sb.append(',');
                    }
                    appendLiteral(sb, rows, i);
                }
                out.println(sb.append(");"));
            }
        } finally {
            rows.close();
        }
    }

    private static void appendLiteral(StringBuilder sb, Stmt rows, int i) {
        switch (rows.column_type(i)) {
            case Constants.SQLITE_INTEGER:
                sb.append(rows.column_long(i));
                break;
            case Constants.SQLITE_FLOAT:
                sb.append(Double.toString(rows.column_double(i)));
                break;
            case Constants.SQLITE3_TEXT:
                sb.append('\'').append(rows.column_string(i).replace("'", "''")).append('\'');
                break;
            case Constants.SQLITE_BLOB:
                sb.append("X'");
                for (byte b : rows.column_bytes(i)) {
                    sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
                }
                sb.append('\'');
                break;
            default:
                sb.append("NULL");
        }
    }
}
