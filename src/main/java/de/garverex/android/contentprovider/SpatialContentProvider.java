/*
 * Answers every ContentProvider call from one embedded spatial database. Each entry point splits
 * the URI path with command, then either runs a "$" command or builds SQL on a table named by
 * table(). All database work holds lock. db is opened on first use and kept, while roDb, opened
 * and closed by query commands, serves reads while it exists. Writes keep existing idx_ tables
 * current through updateIndexes. where() rewrites SpatialIndex subqueries into range queries on
 * those tables, building a missing one first.
 */
package de.garverex.android.contentprovider;

import app.renbenor.BackupManager;
import app.util.SurveyRenderer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jsqlite.Constants;
import jsqlite.Database;
import jsqlite.Stmt;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.WKBWriter;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

import logging.Logger;
import velvidex.VelvidexHelper;

/**
 * The app's local data store. Every command is packed into the path after the authority (see
 * FeatureProvider): "$"-commands for structure, preferences, transforms, SQL and backups, or
 * "namespace/schema/table[/id|/count]" for the rows of a table. Tables are stored under the name
 * SurveyRenderer.qualifiedName gives; spatial indexes are plain tables idx_table_geom holding each
 * row's envelope.
 */
public class SpatialContentProvider extends ContentProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://de.garverex.android.map.spatial");

    /** Colour of the symbol palette between blue and light grey. */
    public static final int symbolColor = Color.MAGENTA;

    /** Name of the shared temporary copy of an image. */
    public static final String tempFileName = "tmpark";

    /**
     * Columns that createTable always declares first. ContentValues keys equal to one of them,
     * ignoring case, are skipped there.
     */
    private static final String[] SYSTEM_COLUMNS = {"_id", "_extid", "_modified", "_deleted", "_synchronized"};
    /**
     * Matches, in any case, the subquery SELECT ROWID FROM SpatialIndex WHERE f_table_name = '…'
     * AND f_geometry_column = '…' AND search_frame = BuildMbr(a, b, c, d). Groups 1 and 2 capture
     * table and column, and 3 to 6 the four BuildMbr arguments. No argument may contain a comma,
     * nor the last a closing bracket, or the subquery is left as it is.
     */
    private static final Pattern SPATIAL_INDEX = Pattern.compile(
            "SELECT\\s+ROWID\\s+FROM\\s+SpatialIndex\\s+WHERE\\s+f_table_name\\s*=\\s*'([^']+)'\\s+AND\\s+f_geometry_column\\s*=\\s*'([^']+)'"
                    + "\\s+AND\\s+search_frame\\s*=\\s*BuildMbr\\(([^,]+),([^,]+),([^,]+),([^)]+)\\)",
            Pattern.CASE_INSENSITIVE);

    /**
     * These flags are static, so all instances and threads share them. structure() reads the cache
     * only while both this and cacheGeomMetadata are true.
     */
    private static volatile boolean enabled = true;
    private static volatile boolean cacheGeomMetadata = true;

    /**
     * Guards db, roDb and structureCache. query, insert, update, delete and shutdown do all their
     * database work inside it.
     */
    private final Object lock = new Object();
    private final Map<String, List<String[]>> structureCache = new HashMap<>();
    /**
     * The read-write handle, created by db() on first use. closeDb sets it back to null, so the
     * next call opens a new one.
     */
    private Database db;
    /**
     * An optional second handle. While it is non-null, reader() sends query and structure reads to
     * it, but writes and ensureSpatialIndex still go through db.
     */
    private Database roDb;

    public static void init(boolean enable) {
        setEnabled(enable);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    @Override
    public boolean onCreate() {
        try {
            // No handle is opened here; db() opens one on first use. An install failure is logged
            // and the provider reports false.
            VelvidexHelper.installDatabase(getContext(), false);
            return true;
        } catch (IOException e) {
            Logger.error(e);
            return false;
        }
    }

    private Database db() throws IOException {
        if (db == null) {
            db = VelvidexHelper.openDatabaseWithForeignKeys(getContext());
        }
        return db;
    }

    /**
     * A close error is logged and db is nulled anyway, so a failed handle is never handed out
     * again.
     */
    private void closeDb() {
        try {
            if (db != null) {
                db.close();
            }
        } catch (jsqlite.Exception e) {
            Logger.error(e);
        }
        db = null;
    }

    @Override
    public void shutdown() {
        synchronized (lock) {
            closeDb();
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Drops leading slashes, then splits on every '/', keeping empty segments because of limit -1.
     * "/ns/s/t/7" gives [ns, s, t, 7], and "a//b/" gives [a, "", b, ""]. A null path gives an
     * empty array.
     */
    private static String[] command(Uri uri) {
        String path = uri.getPath();
        if (path == null) {
            return new String[0];
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path.split("/", -1);
    }

    /**
     * Rejoins the segments from index from onward, so a trailing value may itself contain '/'.
     * [put, string, k, a, b] from 4 gives "a/b". from equal to the length gives "", and a larger
     * from throws.
     */
    private static String rest(String[] cmd, int from) {
        return String.join("/", Arrays.copyOfRange(cmd, from, cmd.length));
    }

    private String table(String ns, String schema, String table) {
        return SurveyRenderer.qualifiedName(getContext(), ns, schema, table);
    }

    /**
     * Quotes an identifier and doubles any inner double quote, so a"b becomes "a""b" and is read
     * as one name.
     */
    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    // ---------------------------------------------------------------- query

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] cmd = command(uri);
        synchronized (lock) {
            try {
                // cmd[0] selects a "$" command. Any other path is namespace/schema/table with an
                // optional fourth segment, either count or a row id.
                switch (cmd[0]) {
                    case "$preference":
                        return preference(cmd);
                    case "$versionCode":
                        return row(new String[]{"versionCode"}, 1300);
                    case "$openRoDb":
                        // A repeated $openRoDb keeps the handle already open. Both commands answer
                        // one row with result 1.
                        if (roDb == null) {
                            roDb = VelvidexHelper.openDatabase(getContext());
                        }
                        return row(new String[]{"result"}, 1);
                    case "$closeRoDb":
                        if (roDb != null) {
                            roDb.close();
                            roDb = null;
                        }
                        return row(new String[]{"result"}, 1);
                    case "$transform2d":
                    case "$transform3d":
                        return transform(cmd);
                    case "$backup":
                    case "$restore":
                        return backup(cmd);
                    case "$structure":
                        return structure(cmd, projection);
                    default:
                        // IllegalArgumentException and NumberFormatException are outside the
                        // catch, so a bad path reaches the caller as an exception. Database and
                        // I/O errors give null instead.
                        if (cmd[0].startsWith("$") || cmd.length < 3) {
                            throw new IllegalArgumentException("unknown command " + uri.getPath());
                        }
                        String table = table(cmd[0], cmd[1], cmd[2]);
                        String where = where(selection);
                        // /count answers a single count(*) row over the selection, with
                        // selectionArgs bound to its ? marks.
                        if (cmd.length > 3 && "count".equals(cmd[3])) {
                            return select(reader(), "SELECT count(*) FROM " + quote(table) + (where != null ? " WHERE " + where : ""), selectionArgs);
                        }
                        StringBuilder sql = new StringBuilder("SELECT ");
                        if (projection == null) {
                            sql.append('*');
                        } else {
                            for (int i = 0; i < projection.length; i++) {
                                // Plain word names are quoted as identifiers. Anything else, such
                                // as an expression with an alias, goes in as written.
                                sql.append(i > 0 ? ", " : "").append(projection[i].matches("\\w+") ? quote(projection[i]) : projection[i]);
                            }
                        }
                        sql.append(" FROM ").append(quote(table));
                        // A fourth segment is a row id, and the selection is ANDed to it in
                        // brackets: path …/t/7 with "a = ?" gives WHERE _id = 7 AND (a = ?).
                        if (cmd.length > 3) {
                            where = "_id = " + Long.parseLong(cmd[3]) + (where != null ? " AND (" + where + ")" : "");
                        }
                        if (where != null) {
                            sql.append(" WHERE ").append(where);
                        }
                        if (sortOrder != null && !sortOrder.trim().isEmpty()) {
                            sql.append(" ORDER BY ").append(sortOrder);
                        }
                        return select(reader(), sql.toString(), selectionArgs);
                }
            } catch (IOException | jsqlite.Exception e) {
                Logger.error("query " + uri.getPath() + ": " + e.getMessage());
                return null;
            }
        }
    }

    /**
     * While the handle from $openRoDb is open, all reads go to it; otherwise they go to the
     * read-write handle.
     */
    private Database reader() throws IOException {
        return roDb != null ? roDb : db();
    }

    private static MatrixCursor row(String[] columns, Object... values) {
        MatrixCursor cursor = new MatrixCursor(columns);
        cursor.addRow(values);
        return cursor;
    }

    /**
     * Binds every arg as text from position 1 and copies each row of the whole result. The
     * statement can therefore be closed before the cursor is returned. Column names are read once,
     * from the first row.
     */
    private static MatrixCursor select(Database database, String sql, String[] args) throws jsqlite.Exception {
        Stmt stmt = database.prepare(sql);
        try {
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    stmt.bind(i + 1, args[i]);
                }
            }
            MatrixCursor cursor = null;
            while (stmt.step()) {
                int n = stmt.column_count();
                if (cursor == null) {
                    String[] names = new String[n];
                    for (int i = 0; i < n; i++) {
                        names[i] = stmt.column_name(i);
                    }
                    cursor = new MatrixCursor(names);
                }
                Object[] values = new Object[n];
                for (int i = 0; i < n; i++) {
                    // Each cell keeps the storage class of that row's value: INTEGER as Long,
                    // FLOAT as Double, TEXT as String, BLOB as byte[] and NULL as null. One column
                    // may therefore mix types across rows.
                    switch (stmt.column_type(i)) {
                        case Constants.SQLITE_INTEGER: values[i] = stmt.column_long(i); break;
                        case Constants.SQLITE_FLOAT: values[i] = stmt.column_double(i); break;
                        case Constants.SQLITE3_TEXT: values[i] = stmt.column_string(i); break;
                        case Constants.SQLITE_BLOB: values[i] = stmt.column_bytes(i); break;
                        default: values[i] = null;
                    }
                }
                cursor.addRow(values);
            }
            // Without a row no names were read, so columnsOf supplies them and an empty result
            // still carries its columns.
            return cursor != null ? cursor : new MatrixCursor(columnsOf(database, sql, args));
        } finally {
            stmt.close();
        }
    }

    /** Column names of a query that gave no row. */
    private static String[] columnsOf(Database database, String sql, String[] args) throws jsqlite.Exception {
        // Wrapping the query in a LIMIT 0 subquery yields its columns without rows. The same args
        // are bound because the inner text keeps its ? marks in order.
        Stmt stmt = database.prepare("SELECT * FROM (" + sql + ") LIMIT 0");
        try {
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    stmt.bind(i + 1, args[i]);
                }
            }
            stmt.step();
            String[] names = new String[stmt.column_count()];
            for (int i = 0; i < names.length; i++) {
                names[i] = stmt.column_name(i);
            }
            return names;
        } catch (RuntimeException e) {
            return new String[]{"_id"};
        } finally {
            stmt.close();
        }
    }

    /** "all" selects every row; spatial index subqueries are answered from the idx tables. */
    private String where(String selection) throws IOException, jsqlite.Exception {
        // A null result means the caller's statement gets no WHERE clause at all. The check
        // ignores case and surrounding blanks.
        if (selection == null || selection.trim().isEmpty() || "all".equalsIgnoreCase(selection.trim())) {
            return null;
        }
        // Each matched subquery is replaced in place by a range query on the idx table of that
        // table and column, which is created and filled first if missing. BuildMbr(10, 20, 30, 40)
        // becomes xmax >= 10 AND xmin <= 30 AND ymax >= 20 AND ymin <= 40, selecting rows whose
        // envelopes overlap the frame. The table name is used exactly as written in the selection.
        Matcher m = SPATIAL_INDEX.matcher(selection);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String idx = ensureSpatialIndex(m.group(1), m.group(2));
            // quoteReplacement keeps any $ or backslash in the generated text from being read as a
            // group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement("SELECT pkid FROM " + quote(idx)
                    + " WHERE xmax >= " + m.group(3).trim() + " AND xmin <= " + m.group(5).trim()
                    + " AND ymax >= " + m.group(4).trim() + " AND ymin <= " + m.group(6).trim()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // ---------------------------------------------------------------- preferences

    private Cursor preference(String[] cmd) {
        // Writes use $preference/put/<type>/<key>/<value>, where the value may contain '/'. Reads
        // use $preference/<other>/<type>/<key>, where the key may contain '/'. Type set handles
        // string sets; every other write stores a plain string.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String key = "put".equals(cmd[1]) ? cmd[3] : rest(cmd, 3);
        if ("put".equals(cmd[1])) {
            String value = rest(cmd, 4);
            if ("set".equals(cmd[2])) {
                // The value is split on commas into a set, so "a,b,a" stores {a, b}, and an empty
                // value stores an empty set. apply writes to disk later, but the new value is
                // visible at once.
                prefs.edit().putStringSet(key, value.isEmpty() ? new HashSet<>() : new HashSet<>(Arrays.asList(value.split(",")))).apply();
            } else {
                prefs.edit().putString(key, value).apply();
            }
            return row(new String[]{"result"}, 1);
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
        Object value = prefs.getAll().get(key);
        // A set is answered in the cursor extras under its key, with no rows. A missing or non-set
        // value leaves the extras empty.
        if ("set".equals(cmd[2])) {
            Bundle extras = new Bundle();
            if (value instanceof Set) {
                extras.putStringArray(key, ((Set<?>) value).toArray(new String[0]));
            }
            cursor.setExtras(extras);
            return cursor;
        }
        // A missing key gives an empty cursor, which callers see as no rows.
        if (value == null) {
            return cursor;
        }
        switch (cmd[2]) {
            case "int":
                // int takes a number (intValue truncates, so 2.9 gives 2), a boolean as 1 or 0, or
                // trimmed text, so " 42 " gives 42. Text that is not an integer throws
                // NumberFormatException, which query does not catch.
                cursor.addRow(new Object[]{value instanceof Number ? ((Number) value).intValue()
                        : value instanceof Boolean ? ((Boolean) value ? 1 : 0) : Integer.parseInt(value.toString().trim())});
                break;
            case "float":
                cursor.addRow(new Object[]{value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(value.toString().trim())});
                break;
            case "boolean":
                // boolean takes a Boolean, a number (non-zero is true) or text, where only "true"
                // in any case counts as true. The answer is a short 1 or 0.
                boolean b = value instanceof Boolean ? (Boolean) value
                        : value instanceof Number ? ((Number) value).intValue() != 0 : Boolean.parseBoolean(value.toString().trim());
                cursor.addRow(new Object[]{(short) (b ? 1 : 0)});
                break;
            default:
                cursor.addRow(new Object[]{String.valueOf(value)});
        }
        return cursor;
    }

    // ---------------------------------------------------------------- transforms

    private Cursor transform(String[] cmd) throws IOException, jsqlite.Exception {
        // The path is $transform2d or $transform3d, then source srid, target srid, x, y, and for
        // 3d a z. Both systems are built from their proj4text.
        boolean threeD = "$transform3d".equals(cmd[0]);
        CRSFactory factory = new CRSFactory();
        CoordinateReferenceSystem src = factory.createFromParameters(cmd[1], proj4text(cmd[1]));
        CoordinateReferenceSystem dst = factory.createFromParameters(cmd[2], proj4text(cmd[2]));
        ProjCoordinate in = new ProjCoordinate(Double.parseDouble(cmd[3]), Double.parseDouble(cmd[4]));
        ProjCoordinate out = new ProjCoordinate();
        new CoordinateTransformFactory().createTransform(src, dst).transform(in, out);
        // Only x and y go through the transform; z is copied unchanged.
        Coordinate c = threeD ? new Coordinate(out.x, out.y, Double.parseDouble(cmd[5])) : new Coordinate(out.x, out.y);
        // The WKB has 3 dimensions only for $transform3d, and the point carries no SRID.
        byte[] wkb = new WKBWriter(threeD ? 3 : 2).write(new GeometryFactory().createPoint(c));
        return row(new String[]{"geom"}, (Object) wkb);
    }

    private String proj4text(String srid) throws IOException, jsqlite.Exception {
        // Goes through reader(), so the lookup uses roDb while it is open. A non-numeric srid
        // throws NumberFormatException and an unknown one IllegalArgumentException; query catches
        // neither.
        Stmt stmt = reader().prepare("SELECT proj4text FROM spatial_ref_sys WHERE srid = ?");
        try {
            stmt.bind(1, Long.parseLong(srid));
            if (!stmt.step()) {
                throw new IllegalArgumentException("unknown srid " + srid);
            }
            return stmt.column_string(0);
        } finally {
            stmt.close();
        }
    }

    // ---------------------------------------------------------------- backup and restore

    private Cursor backup(String[] cmd) {
        Context ctx = getContext();
        // A cmd[1] of $dump selects a table dump named by cmd[2]; any other cmd[1] means the whole
        // database. fixed counts the segments before the optional password, which is rejoined. So
        // $backup/$dump/roads/a/b has password "a/b", and $backup/all has none.
        boolean dump = "$dump".equals(cmd[1]);
        boolean restore = "$restore".equals(cmd[0]);
        int fixed = dump ? 3 : 2;
        String pwd = cmd.length > fixed ? rest(cmd, fixed) : null;
        try {
            File dbFile = VelvidexHelper.getDatabaseFile(ctx);
            String path;
            if (restore) {
                // Both handles are closed before BackupManager works on the database file. The
                // next db() call opens a new one.
                closeDb();
                if (roDb != null) {
                    roDb.close();
                    roDb = null;
                }
                if (dump) {
                    path = pwd != null ? BackupManager.restoreDumpWithPassword(ctx, cmd[2], pwd, dbFile)
                            : BackupManager.restoreDump(ctx, cmd[2], dbFile);
                } else {
                    path = pwd != null ? BackupManager.restoreDatabaseWithPassword(ctx, pwd) : BackupManager.restoreDatabase(ctx);
                }
                // The cache may describe tables the restore replaced, so it is emptied.
                // dropSpatialIndexes then works on a freshly opened db.
                structureCache.clear();
                dropSpatialIndexes();
                // A null path from BackupManager is answered as an errorMessage row with an empty
                // message.
                return path != null ? row(new String[]{"fileDir"}, path) : row(new String[]{"errorMessage"}, "");
            }
            if (dump) {
                String[] names = {cmd[2]};
                path = pwd != null ? BackupManager.dumpTablesWithPassword(ctx, names, dbFile, pwd) : BackupManager.dumpTables(ctx, names, dbFile);
            } else {
                path = pwd != null ? BackupManager.backupDatabaseWithPassword(ctx, dbFile, pwd) : BackupManager.backupDatabase(ctx, dbFile);
            }
            if (path == null) {
                return row(new String[]{"errorMessage"}, "");
            }
            int id = 0;
            // From API level Q the last path segment is read as the backup id, so ".../17" gives
            // 17; below Q, backupId stays 0. A last segment that is not a number throws and ends
            // in the errorMessage row.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                id = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
            }
            return row(new String[]{"backupDir", "backupId"}, path, id);
        } catch (Exception e) {
            // Every failure, in backup or restore, becomes an errorMessage row holding the
            // message, or the exception's text when the message is null. Nothing is thrown.
            Logger.error(e);
            return row(new String[]{"errorMessage"}, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /** Restored tables bypass the index upkeep, so the idx tables are rebuilt on next use. */
    private void dropSpatialIndexes() throws IOException, jsqlite.Exception {
        // The escape makes _ literal, so only names starting with idx_ match, not every name of
        // idx plus any character. All names are fetched before the first DROP runs.
        for (String[] r : db().get_table("SELECT name FROM sqlite_master WHERE type = 'table' AND name LIKE 'idx\\_%' ESCAPE '\\'").rows) {
            db().exec("DROP TABLE " + quote(r[0]), null);
        }
    }

    // ---------------------------------------------------------------- structure

    private Cursor structure(String[] cmd, String[] projection) throws IOException, jsqlite.Exception {
        // cmd[1] chooses the kind: $table lists column names and types, $geomcol the geometry
        // columns of a table, and $viewgeom one geometry column of a view.
        switch (cmd[1]) {
            case "$table": {
                String table = table(cmd[2], cmd[3], cmd[4]);
                // A freshly read result is always stored. Any structure change, restore or
                // $enableCacheGeomMetadata empties the cache.
                List<String[]> info = enabled && cacheGeomMetadata ? structureCache.get(table) : null;
                if (info == null) {
                    info = new ArrayList<>();
                    for (String[] r : reader().get_table("PRAGMA table_info(" + quote(table) + ")").rows) {
                        // table_info rows are cid, name, type, notnull, default and pk; only name
                        // and declared type are kept.
                        info.add(new String[]{r[1], r[2]});
                    }
                    structureCache.put(table, info);
                }
                MatrixCursor cursor = new MatrixCursor(new String[]{"name", "type"});
                for (String[] r : info) {
                    // The projection filters by column name, ignoring case; null keeps every
                    // column.
                    if (projection == null || Arrays.stream(projection).anyMatch(p -> r[0].equalsIgnoreCase(p))) {
                        cursor.addRow(r);
                    }
                }
                return cursor;
            }
            case "$geomcol":
                return select(reader(), "SELECT f_geometry_column FROM geometry_columns WHERE f_table_name = ?",
                        new String[]{table(cmd[2], cmd[3], cmd[4])});
            case "$viewgeom":
                // The view name and geometry column come from cmd[4] and cmd[5] as written, not
                // through table().
                return select(reader(), "SELECT view_rowid, view_geometry, f_table_name FROM views_geometry_columns"
                        + " WHERE view_name = ? AND view_geometry = ?", new String[]{cmd[4], cmd[5]});
            default:
                throw new IllegalArgumentException("unknown command " + String.join("/", cmd));
        }
    }

    /**
     * Structure changes arrive through update as $structure/<kind>/ns/schema/table/…. Each answers
     * 1, and a database error becomes update's 0.
     */
    private int updateStructure(String[] cmd, ContentValues values, String selection) throws IOException, jsqlite.Exception {
        Database d = db();
        switch (cmd[1]) {
            case "$clean":
                structureCache.clear();
                return 1;
            case "$drop":
                if (cmd.length < 5) {
                    // With fewer than five segments, the prefix is the qualified name for an empty
                    // table name. Every table starting with it is dropped together with its index
                    // tables.
                    String prefix = table(cmd[2], cmd[3], "");
                    for (String[] r : d.get_table("SELECT name FROM sqlite_master WHERE type = 'table'").rows) {
                        if (r[0].startsWith(prefix)) {
                            dropTable(d, r[0]);
                        }
                    }
                } else {
                    dropTable(d, table(cmd[2], cmd[3], cmd[4]));
                }
                structureCache.clear();
                return 1;
            case "$create":
                createTable(d, cmd, values, selection);
                structureCache.clear();
                return 1;
            case "$createIndex": {
                String table = table(cmd[2], cmd[3], cmd[4]);
                StringBuilder cols = new StringBuilder();
                for (String col : values.keySet()) {
                    // Each key is a column, and its value an optional suffix such as DESC, written
                    // after the quoted name. cmd[5] names the index, and IF NOT EXISTS makes a
                    // repeat a no-op.
                    String option = values.getAsString(col);
                    cols.append(cols.length() > 0 ? ", " : "").append(quote(col)).append(option != null ? " " + option : "");
                }
                d.exec("CREATE INDEX IF NOT EXISTS " + quote(cmd[5]) + " ON " + quote(table) + " (" + cols + ")", null);
                return 1;
            }
            case "$createSpatialIndex":
                ensureSpatialIndex(table(cmd[2], cmd[3], cmd[4]), cmd[5]);
                return 1;
            default:
                throw new IllegalArgumentException("unknown command " + String.join("/", cmd));
        }
    }

    private void dropTable(Database d, String table) throws jsqlite.Exception {
        // Index tables and geometry_columns rows go first, because the geometry column names are
        // read from geometry_columns.
        for (String geom : geometryColumns(d, table)) {
            d.exec("DROP TABLE IF EXISTS " + quote("idx_" + table + "_" + geom), null);
        }
        Stmt stmt = d.prepare("DELETE FROM geometry_columns WHERE f_table_name = ?");
        try {
            stmt.bind(1, table);
            stmt.step();
        } finally {
            stmt.close();
        }
        d.exec("DROP TABLE IF EXISTS " + quote(table), null);
    }

    private void createTable(Database d, String[] cmd, ContentValues values, String selection) throws jsqlite.Exception {
        String table = table(cmd[2], cmd[3], cmd[4]);
        // The five system columns come first; _id is what the idx tables store as pkid.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(table))
                .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT, _extid INTEGER, _modified BIGINT, _deleted BIGINT, _synchronized BIGINT");
        List<String> geometries = new ArrayList<>();
        for (String col : values.keySet()) {
            if (Arrays.asList(SYSTEM_COLUMNS).contains(col.toLowerCase())) {
                continue;
            }
            String type;
            try {
                // Each value names a Java class. JTS geometries of either package become GEOMETRY
                // and are registered below. Other classes get the SQLite type that getSqliteType
                // gives, and an unknown class name becomes TEXT.
                Class<?> clazz = Class.forName(values.getAsString(col));
                if (Geometry.class.isAssignableFrom(clazz) || com.vividsolutions.jts.geom.Geometry.class.isAssignableFrom(clazz)) {
                    type = "GEOMETRY";
                    geometries.add(col);
                } else {
                    type = VelvidexHelper.getSqliteType(clazz);
                }
            } catch (ClassNotFoundException e) {
                type = "TEXT";
            }
            sql.append(", ").append(quote(col)).append(' ').append(type);
        }
        // With eight or more segments and a non-empty cmd[5], that column references column cmd[7]
        // of table cmd[6] in the same namespace and schema, with ON DELETE CASCADE.
        if (cmd.length > 7 && !cmd[5].isEmpty()) {
            sql.append(", FOREIGN KEY (").append(quote(cmd[5])).append(") REFERENCES ")
                    .append(quote(table(cmd[2], cmd[3], cmd[6]))).append(" (").append(quote(cmd[7])).append(") ON DELETE CASCADE");
        }
        d.exec(sql.append(")").toString(), null);
        // The selection carries the SRID as plain digits, so "25" gives 25; null or anything else
        // gives 0.
        long srid = selection != null && selection.matches("\\d+") ? Long.parseLong(selection) : 0;
        for (String geom : geometries) {
            // OR REPLACE lets a repeated create overwrite the row. A failure is only logged, and
            // then updateIndexes, dropTable and $geomcol do not see that column.
            Stmt stmt = d.prepare("INSERT OR REPLACE INTO geometry_columns (f_table_name, f_geometry_column, geometry_type, coord_dimension, srid, spatial_index_enabled)"
                    + " VALUES (?, ?, 0, 2, ?, 1)");
            try {
                stmt.bind(1, table);
                stmt.bind(2, geom);
                stmt.bind(3, srid);
                stmt.step();
            } catch (jsqlite.Exception e) {
                Logger.warn("geometry column " + table + "." + geom + " not registered: " + e.getMessage());
            } finally {
                stmt.close();
            }
        }
    }

    private static List<String> geometryColumns(Database d, String table) throws jsqlite.Exception {
        List<String> result = new ArrayList<>();
        Stmt stmt = d.prepare("SELECT f_geometry_column FROM geometry_columns WHERE f_table_name = ?");
        try {
            stmt.bind(1, table);
            while (stmt.step()) {
                result.add(stmt.column_string(0));
            }
        } finally {
            stmt.close();
        }
        return result;
    }

    // ---------------------------------------------------------------- spatial index

    private static boolean exists(Database d, String table) throws jsqlite.Exception {
        Stmt stmt = d.prepare("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?");
        try {
            stmt.bind(1, table);
            return stmt.step();
        } finally {
            stmt.close();
        }
    }

    /** Creates and fills idx_table_geom when it does not exist yet; returns its name. */
    private String ensureSpatialIndex(String table, String geom) throws IOException, jsqlite.Exception {
        Database d = db();
        // The index is named idx_<table>_<geom>, so roads and geom give idx_roads_geom. It is
        // filled once when created; after that only updateIndexes keeps it current.
        String idx = "idx_" + table + "_" + geom;
        if (!exists(d, idx)) {
            d.exec("CREATE TABLE " + quote(idx) + " (pkid INTEGER PRIMARY KEY, xmin DOUBLE, xmax DOUBLE, ymin DOUBLE, ymax DOUBLE)", null);
            indexRows(d, table, geom, null);
        }
        return idx;
    }

    /** Writes the envelopes of the rows (all when id is null) into the index table. */
    private static void indexRows(Database d, String table, String geom, Long id) throws jsqlite.Exception {
        String idx = quote("idx_" + table + "_" + geom);
        // For a single row, its old entry is removed first, so a row whose geometry became null or
        // unreadable drops out of the index.
        if (id != null) {
            d.exec("DELETE FROM " + idx + " WHERE pkid = " + id, null);
        }
        Stmt rows = d.prepare("SELECT _id, " + quote(geom) + " FROM " + quote(table) + (id != null ? " WHERE _id = " + id : ""));
        WKBReader reader = new WKBReader();
        try {
            while (rows.step()) {
                // A row is skipped when its geometry is not a BLOB, is not valid WKB or has an
                // empty envelope, so it never matches a spatial query.
                if (rows.column_type(1) != Constants.SQLITE_BLOB) {
                    continue;
                }
                Envelope env;
                try {
                    env = reader.read(rows.column_bytes(1)).getEnvelopeInternal();
                } catch (ParseException e) {
                    continue;
                }
                if (env.isNull()) {
                    continue;
                }
                // OR REPLACE keeps one entry per pkid even when a full reindex meets existing
                // entries.
                Stmt ins = d.prepare("INSERT OR REPLACE INTO " + idx + " (pkid, xmin, xmax, ymin, ymax) VALUES (?, ?, ?, ?, ?)");
                try {
                    ins.bind(1, rows.column_long(0));
                    ins.bind(2, env.getMinX());
                    ins.bind(3, env.getMaxX());
                    ins.bind(4, env.getMinY());
                    ins.bind(5, env.getMaxY());
                    ins.step();
                } finally {
                    ins.close();
                }
            }
        } finally {
            rows.close();
        }
    }

    /** Keeps the existing index tables of the table in step after a write. */
    private void updateIndexes(Database d, String table, Long id, boolean deleted) throws jsqlite.Exception {
        for (String geom : geometryColumns(d, table)) {
            String idx = "idx_" + table + "_" + geom;
            // A table with no idx table yet is skipped here; ensureSpatialIndex builds it in full
            // when a query next needs it.
            if (!exists(d, idx)) {
                continue;
            }
            if (deleted) {
                // A delete does not know which ids it removed, so every entry whose row no longer
                // exists is removed.
                d.exec("DELETE FROM " + quote(idx) + " WHERE pkid NOT IN (SELECT _id FROM " + quote(table) + ")", null);
            } else {
                // A null id means a multi-row update: the index is emptied and rebuilt from every
                // row.
                if (id == null) {
                    d.exec("DELETE FROM " + quote(idx), null);
                }
                indexRows(d, table, geom, id);
            }
        }
    }

    // ---------------------------------------------------------------- insert, update, delete

    private static int bind(Stmt stmt, int pos, Object value) {
        // Maps Java values to SQLite types: byte[] to BLOB, Float and Double to REAL, other
        // numbers through longValue to INTEGER (a BigDecimal 2.5 binds 2), Boolean to 1 or 0, and
        // anything else to its text. It returns the next position, so calls chain.
        if (value == null) {
            stmt.bind(pos);
        } else if (value instanceof byte[]) {
            stmt.bind(pos, (byte[]) value);
        } else if (value instanceof Float || value instanceof Double) {
            stmt.bind(pos, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            stmt.bind(pos, ((Number) value).longValue());
        } else if (value instanceof Boolean) {
            stmt.bind(pos, (Boolean) value ? 1L : 0L);
        } else {
            stmt.bind(pos, value.toString());
        }
        return pos + 1;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] cmd = command(uri);
        int from = 0;
        // $bulk/<x>/ns/schema/table and $transaction/<x>/ns/schema/table drop their two leading
        // segments and insert as a plain path would. $bulk/$close inserts nothing and answers
        // null.
        if ("$bulk".equals(cmd[0])) {
            if ("$close".equals(cmd[1])) {
                return null;
            }
            from = 2;
        } else if ("$transaction".equals(cmd[0])) {
            from = 2;
        } else if (cmd[0].startsWith("$")) {
            throw new IllegalArgumentException("unknown command " + uri.getPath());
        }
        synchronized (lock) {
            try {
                Database d = db();
                String table = table(cmd[from], cmd[from + 1], cmd[from + 2]);
                List<String> cols = new ArrayList<>(values.keySet());
                StringBuilder names = new StringBuilder();
                StringBuilder params = new StringBuilder();
                for (String col : cols) {
                    names.append(names.length() > 0 ? ", " : "").append(quote(col));
                    params.append(params.length() > 0 ? ", " : "").append('?');
                }
                // Without values, a row of defaults is inserted, which gains only a new _id.
                String sql = cols.isEmpty() ? "INSERT INTO " + quote(table) + " DEFAULT VALUES"
                        : "INSERT INTO " + quote(table) + " (" + names + ") VALUES (" + params + ")";
                Stmt stmt = d.prepare(sql);
                try {
                    int pos = 1;
                    for (String col : cols) {
                        pos = bind(stmt, pos, values.get(col));
                    }
                    stmt.step();
                } finally {
                    stmt.close();
                }
                // The new row's _id is indexed and appended to the request URI, so …/ns/s/t
                // becomes …/ns/s/t/12, keeping any $bulk or $transaction prefix.
                long id = d.last_insert_rowid();
                updateIndexes(d, table, id, false);
                return Uri.withAppendedPath(uri, String.valueOf(id));
            } catch (IOException | jsqlite.Exception e) {
                Logger.error("insert " + uri.getPath() + ": " + e.getMessage());
                return null;
            }
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] cmd = command(uri);
        synchronized (lock) {
            try {
                switch (cmd[0]) {
                    case "$structure":
                        return updateStructure(cmd, values, selection);
                    // $importing always answers 0. The three commands after it answer 1 and change
                    // nothing.
                    case "$importing":
                        return 0;
                    case "$startByUser":
                    case "$useExtranamespace":
                    case "$useExtranamespaceForNamespace":
                        return 1;
                    case "$enableCacheGeomMetadata":
                        // Sets the static flag for every instance; anything but "true", in any
                        // case, turns caching off. The cache is emptied either way.
                        cacheGeomMetadata = Boolean.parseBoolean(cmd[1]);
                        structureCache.clear();
                        return 1;
                    case "$execute":
                        return execute(cmd, selection, selectionArgs);
                    default:
                        if (cmd[0].startsWith("$") || cmd.length < 3) {
                            throw new IllegalArgumentException("unknown command " + uri.getPath());
                        }
                }
                Database d = db();
                String table = table(cmd[0], cmd[1], cmd[2]);
                if (values == null || values.size() == 0) {
                    return 0;
                }
                List<String> cols = new ArrayList<>(values.keySet());
                StringBuilder sql = new StringBuilder("UPDATE ").append(quote(table)).append(" SET ");
                for (int i = 0; i < cols.size(); i++) {
                    sql.append(i > 0 ? ", " : "").append(quote(cols.get(i))).append(" = ?");
                }
                Long id = cmd.length > 3 ? Long.valueOf(cmd[3]) : null;
                // An id segment overrides the selection, and its args are then not bound. Without
                // one, a null, blank or "all" selection updates every row.
                String where = id != null ? "_id = " + id : where(selection);
                if (where != null) {
                    sql.append(" WHERE ").append(where);
                }
                Stmt stmt = d.prepare(sql.toString());
                try {
                    int pos = 1;
                    for (String col : cols) {
                        pos = bind(stmt, pos, values.get(col));
                    }
                    // Value placeholders come first in the statement, so selectionArgs bind after
                    // them in order.
                    if (id == null && selectionArgs != null) {
                        for (String arg : selectionArgs) {
                            pos = bind(stmt, pos, arg);
                        }
                    }
                    stmt.step();
                } finally {
                    stmt.close();
                }
                // changes is read before updateIndexes, whose own writes would replace the count.
                int changed = (int) d.changes();
                updateIndexes(d, table, id, false);
                return changed;
            } catch (IOException | jsqlite.Exception e) {
                Logger.error("update " + uri.getPath() + ": " + e.getMessage());
                return 0;
            }
        }
    }

    /** $sql runs the selection (1, or 0 on error); $transactionalSqls runs all or none (count, or 0). */
    private int execute(String[] cmd, String selection, String[] statements) throws IOException {
        Database d = db();
        if (cmd.length > 1 && "$sql".equals(cmd[1])) {
            try {
                d.exec(selection, null);
                return 1;
            } catch (jsqlite.Exception e) {
                Logger.error("sql failed: " + e.getMessage());
                return 0;
            }
        }
        // Every form other than $sql takes its statements from selectionArgs; without them nothing
        // runs.
        if (statements == null) {
            return 0;
        }
        // Without $transactionalSqls, each statement stands alone: a failure is logged and
        // skipped, so three statements with one failing answer 2.
        boolean transactional = cmd.length > 1 && "$transactionalSqls".equals(cmd[1]);
        int done = 0;
        try {
            if (transactional) {
                d.exec("BEGIN", null);
            }
            for (String statement : statements) {
                try {
                    d.exec(statement, null);
                    done++;
                } catch (jsqlite.Exception e) {
                    Logger.error("sql failed: " + e.getMessage());
                    if (transactional) {
                        d.exec("ROLLBACK", null);
                        return 0;
                    }
                }
            }
            if (transactional) {
                d.exec("COMMIT", null);
            }
        } catch (jsqlite.Exception e) {
            Logger.error("transaction failed: " + e.getMessage());
            return 0;
        }
        return done;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] cmd = command(uri);
        if (cmd[0].startsWith("$") || cmd.length < 3) {
            throw new IllegalArgumentException("unknown command " + uri.getPath());
        }
        synchronized (lock) {
            try {
                Database d = db();
                String table = table(cmd[0], cmd[1], cmd[2]);
                // An id segment deletes only that row and ignores selection and args. Otherwise a
                // null, blank or "all" selection deletes every row.
                String where = cmd.length > 3 ? "_id = " + Long.parseLong(cmd[3]) : where(selection);
                Stmt stmt = d.prepare("DELETE FROM " + quote(table) + (where != null ? " WHERE " + where : ""));
                try {
                    if (cmd.length <= 3 && selectionArgs != null) {
                        int pos = 1;
                        for (String arg : selectionArgs) {
                            pos = bind(stmt, pos, arg);
                        }
                    }
                    stmt.step();
                } finally {
                    stmt.close();
                }
                int changed = (int) d.changes();
                // Runs with deleted true, removing the entries of every row now missing from the
                // table, not only those this delete removed.
                updateIndexes(d, table, null, true);
                return changed;
            } catch (IOException | jsqlite.Exception e) {
                Logger.error("delete " + uri.getPath() + ": " + e.getMessage());
                return 0;
            }
        }
    }
}
