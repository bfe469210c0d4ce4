/*
 * Installs a bundled SQLite spatial database from the app's assets into an app-private directory,
 * upgrades its schema in place, and opens it through the jsqlite Database API. The reached schema
 * version is kept under "sqlite_db_version" in the default shared preferences. getDatabaseFile
 * resolves the path and, as a side effect, moves a non-empty legacy copy from the app files
 * directory into the private "database" directory. installDatabase copies the asset when the file
 * is missing or overwriting is requested, then always calls upgradeSchema, and both open methods
 * call installDatabase first, so every open goes through install and upgrade. A static lock
 * serializes only the asset copy, and getSqliteType is a standalone mapping from Java classes to
 * SQLite column type names.
 */
package velvidex;

import app.util.FileNames;
import org.tinylog.Level;
import logging.Logger;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jsqlite.Database;
import jsqlite.TableResult;

/**
 * Holds only static members and no instance state; dbLock is the one piece of state shared between
 * callers.
 */
public class VelvidexHelper {

    /**
     * Prefix placed before every warning upgradeSchema logs, giving messages of the form TAG + ":
     * " + exception message + a short note.
     */
    private static final String TAG = "b";
    /**
     * Process-wide lock around the re-check and asset copy in installDatabase, so two threads
     * cannot both write the asset into the same file; it does not cover upgradeSchema or the open
     * methods.
     */
    private static final Lock dbLock = new ReentrantLock();

    /**
     * Upgrading the database schema.
     * @param installNew indicates whether this is a new install.
     * @throws IOException an I/O error occurred while upgrading the database.
     */
    private static void upgradeSchema(Context context, boolean installNew) throws IOException {
        // Stays null unless an upgrade path opens the database. The inner close sets it back to
        // null, so the outer finally closes it only when an exception left the connection open.
        Database db = null;
        try {
            // A missing "sqlite_db_version" key reads as 0, and the value written here decides
            // which upgrade steps later calls skip.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // a new db was just installed
            if (installNew) {
                // A freshly copied asset is recorded as version 2 without opening it, so none of
                // the upgrade statements below run against a new install.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("sqlite_db_version", 2);
                // apply() writes to disk asynchronously, but the in-memory value is updated at
                // once, so a following getInt on these preferences already sees 2.
                editor.apply();
            } else {
                // The default 0 means a database file that exists with no recorded version runs
                // both the version 1 and the version 2 steps.
                int dbVersion = prefs.getInt("sqlite_db_version", 0);
                // upgrade only if it is an old version
                if (dbVersion < 2) {
                    // Example: recorded 0 runs both steps; recorded 1 skips the proj4 updates and
                    // runs only step 2; recorded 2 or more never opens the database at all.
                    db = new Database();
                    try {
                        // open mode 2: read-write
                        db.open(getDatabaseFile(context).getAbsolutePath(), 2);

                        // keep temporary tables and indices in memory
                        db.exec("PRAGMA temp_store = 2", null);

                        // Version #1
                        if (dbVersion < 1) {

                            // update proj4text for EPSG 2170
                            String sql = "update spatial_ref_sys set " +
                                    "proj4text='+proj=tmerc +lat_0=0 +lon_0=15 +k=0.9999 +x_0=500000 +y_0=0 +ellps=bessel +towgs84=577.326,90.129,463.919,5.137,1.474,5.297,2.4232 +units=m +no_defs' " +
                                    "where srid = 2170";
                            // No transaction is opened, so each UPDATE commits on its own. Every
                            // statement in this step writes the same Bessel ellipsoid and +towgs84
                            // values and matches one row by srid; an srid with no row changes
                            // nothing and raises no error. An exception here jumps to the catch at
                            // the end, leaving the recorded version below 1 so the whole step
                            // reruns next time.
                            db.exec(sql, null);

                            // update proj4text for EPSG 3787
                            sql = "update spatial_ref_sys set " +
                                    "proj4text='+proj=tmerc +lat_0=0 +lon_0=15 +k=0.9999 +x_0=500000 +y_0=-5000000 +ellps=bessel +towgs84=577.326,90.129,463.919,5.137,1.474,5.297,2.4232 +units=m +no_defs' " +
                                    "where srid = 3787";
                            // Same string as the srid 2170 row except for +y_0=-5000000.
                            db.exec(sql, null);

                            // update proj4text for EPSG 4312
                            sql = "update spatial_ref_sys set " +
                                    "proj4text='+proj=longlat +ellps=bessel +towgs84=577.326,90.129,463.919,5.137,1.474,5.297,2.4232 +no_defs' " +
                                    "where srid = 4312";
                            // Unlike the projected rows around it, this one is a geographic
                            // +proj=longlat definition, with no false easting or northing and no
                            // +units.
                            db.exec(sql, null);

                            // update proj4text for EPSG 31254
                            sql = "update spatial_ref_sys set " +
                                    "proj4text='+proj=tmerc +lat_0=0 +lon_0=10.33333333333333 +k=1 +x_0=0 +y_0=-5000000 +ellps=bessel +towgs84=577.326,90.129,463.919,5.137,1.474,5.297,2.4232 +units=m +no_defs' " +
                                    "where srid = 31254";
                            db.exec(sql, null);

                            // update proj4text for EPSG 31255
                            sql = "update spatial_ref_sys set " +
                                    "proj4text='+proj=tmerc +lat_0=0 +lon_0=13.33333333333333 +k=1 +x_0=0 +y_0=-5000000 +ellps=bessel +towgs84=577.326,90.129,463.919,5.137,1.474,5.297,2.4232 +units=m +no_defs' " +
                                    "where srid = 31255";
                            // Differs from the srid 31254 row only in +lon_0.
                            db.exec(sql, null);

                            // update proj4text for EPSG 31256
                            sql = "update spatial_ref_sys set " +
                                    "proj4text='+proj=tmerc +lat_0=0 +lon_0=16.33333333333333 +k=1 +x_0=0 +y_0=-5000000 +ellps=bessel +towgs84=577.326,90.129,463.919,5.137,1.474,5.297,2.4232 +units=m +no_defs' " +
                                    "where srid = 31256";
                            db.exec(sql, null);

                            // update proj4text for EPSG 31257
                            sql = "update spatial_ref_sys set " +
                                    "proj4text='+proj=tmerc +lat_0=0 +lon_0=10.33333333333333 +k=1 +x_0=150000 +y_0=-5000000 +ellps=bessel +towgs84=577.326,90.129,463.919,5.137,1.474,5.297,2.4232 +units=m +no_defs' " +
                                    "where srid = 31257";
                            db.exec(sql, null);

                            // update proj4text for EPSG 31258
                            sql = "update spatial_ref_sys set " +
                                    "proj4text='+proj=tmerc +lat_0=0 +lon_0=13.33333333333333 +k=1 +x_0=450000 +y_0=-5000000 +ellps=bessel +towgs84=577.326,90.129,463.919,5.137,1.474,5.297,2.4232 +units=m +no_defs' " +
                                    "where srid = 31258";
                            db.exec(sql, null);

                            // update proj4text for EPSG 31259
                            sql = "update spatial_ref_sys set " +
                                    "proj4text='+proj=tmerc +lat_0=0 +lon_0=16.33333333333333 +k=1 +x_0=750000 +y_0=-5000000 +ellps=bessel +towgs84=577.326,90.129,463.919,5.137,1.474,5.297,2.4232 +units=m +no_defs' " +
                                    "where srid = 31259";
                            db.exec(sql, null);

                            // update proj4text for EPSG 31265
                            sql = "update spatial_ref_sys set " +
                                    "proj4text='+proj=tmerc +lat_0=0 +lon_0=15 +k=1 +x_0=5500000 +y_0=0 +ellps=bessel +towgs84=577.326,90.129,463.919,5.137,1.474,5.297,2.4232 +units=m +no_defs' " +
                                    "where srid = 31265";
                            db.exec(sql, null);

                            // update proj4text for EPSG 31266
                            sql = "update spatial_ref_sys set " +
                                    "proj4text='+proj=tmerc +lat_0=0 +lon_0=18 +k=1 +x_0=6500000 +y_0=0 +ellps=bessel +towgs84=577.326,90.129,463.919,5.137,1.474,5.297,2.4232 +units=m +no_defs' " +
                                    "where srid = 31266";
                            db.exec(sql, null);

                            // update proj4text for EPSG 31267
                            sql = "update spatial_ref_sys set " +
                                    "proj4text='+proj=tmerc +lat_0=0 +lon_0=21 +k=1 +x_0=7500000 +y_0=0 +ellps=bessel +towgs84=577.326,90.129,463.919,5.137,1.474,5.297,2.4232 +units=m +no_defs' " +
                                    "where srid = 31267";
                            db.exec(sql, null);

                            // update proj4text for EPSG 31268
                            sql = "update spatial_ref_sys set " +
                                    "proj4text='+proj=tmerc +lat_0=0 +lon_0=24 +k=1 +x_0=8500000 +y_0=0 +ellps=bessel +towgs84=577.326,90.129,463.919,5.137,1.474,5.297,2.4232 +units=m +no_defs' " +
                                    "where srid = 31268";
                            db.exec(sql, null);

                            // update proj4text for EPSG 31275
                            sql = "update spatial_ref_sys set " +
                                    "proj4text='+proj=tmerc +lat_0=0 +lon_0=15 +k=0.9999 +x_0=5500000 +y_0=0 +ellps=bessel +towgs84=577.326,90.129,463.919,5.137,1.474,5.297,2.4232 +units=m +no_defs' " +
                                    "where srid = 31275";
                            // Differs from the srid 31265 row only in the scale factor, +k=0.9999
                            // instead of +k=1.
                            db.exec(sql, null);

                            // update proj4text for EPSG 31276
                            sql = "update spatial_ref_sys set " +
                                    "proj4text='+proj=tmerc +lat_0=0 +lon_0=18 +k=0.9999 +x_0=6500000 +y_0=0 +ellps=bessel +towgs84=577.326,90.129,463.919,5.137,1.474,5.297,2.4232 +units=m +no_defs' " +
                                    "where srid = 31276";
                            db.exec(sql, null);

                            // update proj4text for EPSG 31277
                            sql = "update spatial_ref_sys set " +
                                    "proj4text='+proj=tmerc +lat_0=0 +lon_0=21 +k=0.9999 +x_0=7500000 +y_0=0 +ellps=bessel +towgs84=577.326,90.129,463.919,5.137,1.474,5.297,2.4232 +units=m +no_defs' " +
                                    "where srid = 31277";
                            db.exec(sql, null);

                            // update proj4text for EPSG 31278
                            sql = "update spatial_ref_sys set " +
                                    "proj4text='+proj=tmerc +lat_0=0 +lon_0=21 +k=0.9999 +x_0=7500000 +y_0=0 +ellps=bessel +towgs84=577.326,90.129,463.919,5.137,1.474,5.297,2.4232 +units=m +no_defs' " +
                                    "where srid = 31278";
                            db.exec(sql, null);

                            // update proj4text for EPSG 31279
                            sql = "update spatial_ref_sys set " +
                                    "proj4text='+proj=tmerc +lat_0=0 +lon_0=24 +k=0.9999 +x_0=8500000 +y_0=0 +ellps=bessel +towgs84=577.326,90.129,463.919,5.137,1.474,5.297,2.4232 +units=m +no_defs' " +
                                    "where srid = 31279";
                            db.exec(sql, null);

                            // update proj4text for EPSG 31284
                            sql = "update spatial_ref_sys set " +
                                    "proj4text='+proj=tmerc +lat_0=0 +lon_0=10.33333333333333 +k=1 +x_0=150000 +y_0=0 +ellps=bessel +towgs84=577.326,90.129,463.919,5.137,1.474,5.297,2.4232 +units=m +no_defs' " +
                                    "where srid = 31284";
                            // Same as the srid 31257 row except +y_0=0 instead of -5000000.
                            db.exec(sql, null);

                            // update proj4text for EPSG 31285
                            sql = "update spatial_ref_sys set " +
                                    "proj4text='+proj=tmerc +lat_0=0 +lon_0=13.33333333333333 +k=1 +x_0=450000 +y_0=0 +ellps=bessel +towgs84=577.326,90.129,463.919,5.137,1.474,5.297,2.4232 +units=m +no_defs' " +
                                    "where srid = 31285";
                            db.exec(sql, null);

                            // update proj4text for EPSG 31286
                            sql = "update spatial_ref_sys set " +
                                    "proj4text='+proj=tmerc +lat_0=0 +lon_0=16.33333333333333 +k=1 +x_0=750000 +y_0=0 +ellps=bessel +towgs84=577.326,90.129,463.919,5.137,1.474,5.297,2.4232 +units=m +no_defs' " +
                                    "where srid = 31286";
                            db.exec(sql, null);

                            // update proj4text for EPSG 31287
                            sql = "update spatial_ref_sys set " +
                                    "proj4text='+proj=lcc +lat_1=49 +lat_2=46 +lat_0=47.5 +lon_0=13.33333333333333 +x_0=400000 +y_0=400000 +ellps=bessel +towgs84=577.326,90.129,463.919,5.137,1.474,5.297,2.4232 +units=m +no_defs' " +
                                    "where srid = 31287";
                            // A Lambert conformal conic definition (+proj=lcc) with two standard
                            // parallels and a false origin of 400000/400000, not transverse
                            // Mercator like the other rows.
                            db.exec(sql, null);

                            // update proj4text for EPSG 31294
                            sql = "update spatial_ref_sys set " +
                                    "proj4text='+proj=tmerc +lat_0=0 +lon_0=10.33333333333333 +k=1 +x_0=150000 +y_0=0 +ellps=bessel +towgs84=577.326,90.129,463.919,5.137,1.474,5.297,2.4232 +units=m +no_defs' " +
                                    "where srid = 31294";
                            db.exec(sql, null);

                            // update proj4text for EPSG 31295
                            sql = "update spatial_ref_sys set " +
                                    "proj4text='+proj=tmerc +lat_0=0 +lon_0=13.33333333333333 +k=1 +x_0=450000 +y_0=0 +ellps=bessel +towgs84=577.326,90.129,463.919,5.137,1.474,5.297,2.4232 +units=m +no_defs' " +
                                    "where srid = 31295";
                            db.exec(sql, null);

                            // update proj4text for EPSG 31296
                            sql = "update spatial_ref_sys set " +
                                    "proj4text='+proj=tmerc +lat_0=0 +lon_0=16.33333333333333 +k=1 +x_0=750000 +y_0=0 +ellps=bessel +towgs84=577.326,90.129,463.919,5.137,1.474,5.297,2.4232 +units=m +no_defs' " +
                                    "where srid = 31296";
                            db.exec(sql, null);

                            // update proj4text for EPSG 31297
                            sql = "update spatial_ref_sys set " +
                                    "proj4text='+proj=lcc +lat_1=49 +lat_2=46 +lat_0=47.5 +lon_0=13.33333333333333 +x_0=400000 +y_0=400000 +ellps=bessel +towgs84=577.326,90.129,463.919,5.137,1.474,5.297,2.4232 +units=m +no_defs' " +
                                    "where srid = 31297";
                            db.exec(sql, null);

                            // Version 1 is stored as soon as the proj4 updates finish. If step 2
                            // then fails, the next call starts from 1 and does not repeat these
                            // updates. The local dbVersion is unchanged, so step 2 still runs in
                            // this call.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("sqlite_db_version", 1);
                            editor.apply();
                        }

                        // Version #2
                        if (dbVersion < 2) {
                            // Table spatial_ref_sys (mostly unchanged - field 'srs_wkt' renamed to 'srtext')
                            try {
                                // Every table in this step follows rename to *_old, create the new
                                // shape, copy rows, drop *_old. A failed rename, for example when
                                // the table does not exist, is only logged.
                                db.exec("ALTER TABLE spatial_ref_sys RENAME TO spatial_ref_sys_old", null);
                            } catch (jsqlite.Exception e) {
                                Logger.log(Level.WARN, TAG + ": " + e.getMessage() + ", spatial_ref_sys cannot be renamed to spatial_ref_sys_old.");
                            }
                            try {
                                // If the create fails, the table of that name is emptied instead,
                                // so the copy below does not clash with old rows on the srid
                                // primary key. A failure of that DELETE propagates to the outer
                                // catch.
                                db.exec("CREATE TABLE spatial_ref_sys ( srid INTEGER NOT NULL PRIMARY KEY, " +
                                        "auth_name TEXT NOT NULL, auth_srid INTEGER NOT NULL, " +
                                        "ref_sys_name TEXT NOT NULL DEFAULT 'Unknown', " + "proj4text TEXT NOT NULL, " +
                                        "srtext TEXT NOT NULL DEFAULT 'Undefined')", null);
                            } catch (jsqlite.Exception e) {
                                db.exec("DELETE FROM spatial_ref_sys", null);
                                Logger.log(Level.WARN, TAG + ": " + e.getMessage() + " and cannot be created.");
                            }
                            try {
                                // srtext is NOT NULL, so the CASE turns a null srs_wkt into
                                // 'Undefined'. If the old table has no srs_wkt column this
                                // statement fails, and the fallback below copies an srtext column
                                // directly.
                                String sql = "INSERT INTO spatial_ref_sys (srid,auth_name,auth_srid,ref_sys_name,proj4text,srtext) SELECT srid,auth_name,auth_srid,ref_sys_name,proj4text,CASE WHEN srs_wkt IS NULL THEN 'Undefined' ELSE srs_wkt END as srtext FROM spatial_ref_sys_old";
                                db.exec(sql, null);
                            } catch (jsqlite.Exception e) {
                                // The fallback is not wrapped in its own try, so if it fails too,
                                // the outer catch turns the error into an IOException and version
                                // 2 is not recorded.
                                db.exec("INSERT INTO spatial_ref_sys (srid,auth_name,auth_srid,ref_sys_name,proj4text,srtext) SELECT srid,auth_name,auth_srid,ref_sys_name,proj4text,srtext FROM spatial_ref_sys_old", null);
                                Logger.log(Level.WARN, TAG + ": " + e.getMessage() + ", alternative sql statement executed.");
                            }
                            // IF EXISTS lets this drop succeed even when the rename above failed
                            // and no spatial_ref_sys_old exists.
                            db.exec("DROP TABLE IF EXISTS spatial_ref_sys_old", null);

                            // Table geometry_columns (mostly unchanged)
                            // new fields: geometry_type, coord_dimension
                            try {
                                // Renaming keeps the old rows readable as geometry_columns_old
                                // while the new table, with geometry_type and coord_dimension, is
                                // created.
                                db.exec("ALTER TABLE geometry_columns RENAME TO geometry_columns_old", null);
                            } catch (jsqlite.Exception e) {
                                Logger.log(Level.WARN, TAG + ": " + e.getMessage() + ", geometry_columns cannot be renamed to geometry_columns_old.");
                            }
                            try {
                                // Adds the primary key on table and geometry column, a foreign key
                                // to spatial_ref_sys, and a check limiting spatial_index_enabled
                                // to 0, 1 or 2.
                                db.exec("CREATE TABLE geometry_columns ( f_table_name TEXT NOT NULL, " +
                                        "f_geometry_column TEXT NOT NULL, geometry_type INTEGER NOT NULL, " +
                                        "coord_dimension INTEGER NOT NULL, srid INTEGER NOT NULL, " +
                                        "spatial_index_enabled INTEGER NOT NULL, " +
                                        "CONSTRAINT pk_geom_cols PRIMARY KEY (f_table_name, f_geometry_column), " +
                                        "CONSTRAINT fk_gc_srs FOREIGN KEY (srid) REFERENCES spatial_ref_sys (srid), " +
                                        "CONSTRAINT ck_gc_rtree CHECK (spatial_index_enabled IN (0,1,2)))", null);
                            } catch (jsqlite.Exception e) {
                                db.exec("DELETE FROM geometry_columns", null);
                                Logger.log(Level.WARN, TAG + ": " + e.getMessage() + " and cannot be created.");
                            }
                            try {
                                // Every copied row gets the same fixed values, 1000 for
                                // geometry_type and 3 for coord_dimension, since the old table has
                                // neither column.
                                String sql = "INSERT INTO geometry_columns (f_table_name,f_geometry_column,geometry_type,coord_dimension,srid,spatial_index_enabled) SELECT f_table_name,f_geometry_column," +
                                        "1000 as geometry_type,3 as coord_dimension,srid,spatial_index_enabled FROM geometry_columns_old";
                                db.exec(sql, null);
                            } catch (jsqlite.Exception e) {
                                // A failed copy is only logged, which leaves geometry_columns
                                // empty. That in turn leaves no rows for the auth and statistics
                                // copies and the trigger loop further down.
                                Logger.log(Level.WARN, TAG + ": " + e.getMessage() + ", cannot insert into geometry_columns.");
                            }
                            // Has no IF EXISTS, so when geometry_columns_old is absent this DROP
                            // throws and ends the whole version 2 step through the outer catch.
                            db.exec("DROP TABLE geometry_columns_old", null);

                            // Table views_geometry_columns
                            try {
                                // Same rename-create-copy-drop sequence, applied to the views
                                // registry.
                                db.exec("ALTER TABLE views_geometry_columns RENAME TO views_geometry_columns_old", null);
                            } catch (jsqlite.Exception e) {
                                Logger.log(Level.WARN, TAG + ": " + e.getMessage() + ", views_geometry_columns cannot be renamed to views_geometry_columns_old.");
                            }
                            try {
                                // read_only defaults to 1 and is checked to 0 or 1. The foreign
                                // key cascades deletes from geometry_columns, but only on
                                // connections with foreign keys on.
                                db.exec("CREATE TABLE views_geometry_columns ( view_name TEXT NOT NULL, " +
                                        "view_geometry TEXT NOT NULL, view_rowid TEXT NOT NULL, " +
                                        "f_table_name TEXT NOT NULL, f_geometry_column TEXT NOT NULL, " +
                                        "read_only INTEGER DEFAULT 1 NOT NULL, " +
                                        "CONSTRAINT pk_geom_cols_views PRIMARY KEY (view_name, view_geometry), " +
                                        "CONSTRAINT fk_views_geom_cols FOREIGN KEY (f_table_name, f_geometry_column) REFERENCES geometry_columns (f_table_name, f_geometry_column) ON DELETE CASCADE, " +
                                        "CONSTRAINT ck_vw_rdonly CHECK (read_only IN (0,1)))", null);
                            } catch (jsqlite.Exception e) {
                                db.exec("DELETE FROM views_geometry_columns", null);
                                Logger.log(Level.WARN, TAG + ": " + e.getMessage() + " and cannot be created.");
                            }
                            try {
                                // read_only is not listed, so every copied view row takes the
                                // column default of 1.
                                String sql = "INSERT INTO views_geometry_columns (view_name, view_geometry, view_rowid, f_table_name, f_geometry_column) " +
                                        "SELECT view_name, view_geometry, view_rowid, f_table_name, f_geometry_column FROM views_geometry_columns_old";
                                db.exec(sql, null);
                            } catch (jsqlite.Exception e) {
                                Logger.log(Level.WARN, TAG + ": " + e.getMessage() + ", cannot insert into views_geometry_columns.");
                            }
                            // Like the geometry_columns drop, this needs
                            // views_geometry_columns_old to exist, otherwise the step aborts
                            // through the outer catch.
                            db.exec("DROP TABLE views_geometry_columns_old", null);

                            // Table virts_geometry_columns (mostly unchanged)
                            // new fields: geometry_type, coord_dimension
                            try {
                                // Same sequence again for the virtual-table registry.
                                db.exec("ALTER TABLE virts_geometry_columns RENAME TO virts_geometry_columns_old", null);
                            } catch (jsqlite.Exception e) {
                                Logger.log(Level.WARN, TAG + ": " + e.getMessage() + ", virts_geometry_columns cannot be renamed to virts_geometry_columns_old.");
                            }
                            try {
                                // Like geometry_columns, the new table gains geometry_type and
                                // coord_dimension and keeps a foreign key to spatial_ref_sys, but
                                // it has no spatial_index_enabled column.
                                db.exec("CREATE TABLE virts_geometry_columns ( virt_name TEXT NOT NULL, " +
                                        "virt_geometry TEXT NOT NULL, geometry_type INTEGER NOT NULL, " +
                                        "coord_dimension INTEGER NOT NULL, srid INTEGER NOT NULL, " +
                                        "CONSTRAINT pk_geom_cols_virts PRIMARY KEY (virt_name, virt_geometry), " +
                                        "CONSTRAINT fk_vgc_srid FOREIGN KEY (srid) REFERENCES spatial_ref_sys (srid))", null);
                            } catch (jsqlite.Exception e) {
                                db.exec("DELETE FROM virts_geometry_columns", null);
                                Logger.log(Level.WARN, TAG + ": " + e.getMessage() + " and cannot be created.");
                            }
                            try {
                                // Old virtual rows receive the same fixed 1000 and 3 as
                                // geometry_columns rows did.
                                String sql = "INSERT INTO virts_geometry_columns (virt_name,virt_geometry,geometry_type,coord_dimension,srid) " +
                                        "SELECT virt_name,virt_geometry,1000 as geometry_type,3 as coord_dimension,srid FROM virts_geometry_columns_old";
                                db.exec(sql, null);
                            } catch (jsqlite.Exception e) {
                                Logger.log(Level.WARN, TAG + ": " + e.getMessage() + ", cannot insert into virts_geometry_columns.");
                            }
                            // Reached after all three registries are rebuilt, before the new
                            // tables and views that reference them are created.
                            db.exec("DROP TABLE virts_geometry_columns_old", null);

                            // New table
                            db.exec("CREATE TABLE IF NOT EXISTS geometry_columns_time ( f_table_name TEXT NOT NULL, f_geometry_column TEXT NOT NULL, " +
                                    "last_insert TIMESTAMP NOT NULL DEFAULT '0000-01-01T00:00:00.000Z', " +
                                    "last_update TIMESTAMP NOT NULL DEFAULT '0000-01-01T00:00:00.000Z', " +
                                    "last_delete TIMESTAMP NOT NULL DEFAULT '0000-01-01T00:00:00.000Z', " +
                                    "CONSTRAINT pk_gc_time PRIMARY KEY (f_table_name, f_geometry_column), " +
                                    "CONSTRAINT fk_gc_time FOREIGN KEY (f_table_name, f_geometry_column) REFERENCES geometry_columns (f_table_name, f_geometry_column) ON DELETE CASCADE)", null);

                            // View vector_layers
                            String sql = "CREATE VIEW IF NOT EXISTS vector_layers AS " +
                                    "SELECT 'SpatialTable' AS layer_type, f_table_name AS table_name, " +
                                    "f_geometry_column AS geometry_column, geometry_type AS geometry_type, " +
                                    "coord_dimension AS coord_dimension, srid AS srid, " +
                                    "spatial_index_enabled AS spatial_index_enabled " +
                                    "FROM geometry_columns " +
                                    "UNION " +
                                    "SELECT 'SpatialView' AS layer_type, a.view_name AS table_name, " +
                                    "a.view_geometry AS geometry_column, b.geometry_type AS geometry_type, " +
                                    "b.coord_dimension AS coord_dimension, b.srid AS srid, " +
                                    "b.spatial_index_enabled AS spatial_index_enabled " +
                                    "FROM views_geometry_columns AS a " +
                                    "LEFT JOIN geometry_columns AS b ON (Upper(a.f_table_name) = Upper(b.f_table_name) " +
                                    "AND Upper(a.f_geometry_column) = Upper(b.f_geometry_column)) " +
                                    "UNION " +
                                    "SELECT 'VirtualShape' AS layer_type, virt_name AS table_name, " +
                                    "virt_geometry AS geometry_column, geometry_type AS geometry_type, " +
                                    "coord_dimension AS coord_dimension, srid AS srid, " +
                                    "0 AS spatial_index_enabled FROM virts_geometry_columns";
                            // UNION, not UNION ALL, removes identical rows across the three
                            // sources. The LEFT JOIN keeps views that have no matching
                            // geometry_columns row, with null type, dimension, srid and index
                            // flag. Names are compared with Upper, so case differences still
                            // match. With IF NOT EXISTS, a view already named vector_layers is
                            // kept unchanged.
                            db.exec(sql, null);

                            // Table geometry_columns_auth
                            db.exec("DROP TABLE geometry_columns_auth", null);
                            // The DROP just before has no IF EXISTS and is outside any try, so a
                            // missing geometry_columns_auth ends the step. If the create fails,
                            // the table is emptied instead, and a failure of that DELETE also
                            // propagates.
                            try {
                                String createSql = "CREATE TABLE geometry_columns_auth ( f_table_name VARCHAR(256) NOT NULL, " +
                                        "f_geometry_column VARCHAR(256) NOT NULL, read_only INTEGER NOT NULL, " +
                                        "hidden INTEGER NOT NULL, " +
                                        "CONSTRAINT pk_gc_auth PRIMARY KEY (f_table_name, f_geometry_column), " +
                                        "CONSTRAINT fk_gc_auth FOREIGN KEY (f_table_name, f_geometry_column) REFERENCES geometry_columns (f_table_name, f_geometry_column) ON DELETE CASCADE)";
                                db.exec(createSql, null);
                            } catch (jsqlite.Exception e) {
                                db.exec("DELETE FROM geometry_columns_auth", null);
                                Logger.log(Level.WARN, TAG + ": " + e.getMessage() + ", cannot insert into geometry_columns_auth.");
                            }
                            try {
                                // ROWID is copied so each auth row shares its rowid with the
                                // geometry_columns row it describes; read_only and hidden start at
                                // 0 for every layer.
                                String insertSql = "INSERT INTO geometry_columns_auth (ROWID,f_table_name,f_geometry_column,read_only,hidden) " +
                                        "SELECT ROWID,f_table_name,f_geometry_column,0 as read_only,0 as hidden FROM geometry_columns";
                                db.exec(insertSql, null);
                            } catch (jsqlite.Exception e) {
                                // The retry lowercases the geometry column name. It is not wrapped
                                // in a try, so if it also fails the error reaches the outer catch.
                                String insertSql = "INSERT INTO geometry_columns_auth (ROWID,f_table_name,f_geometry_column,read_only,hidden) " +
                                        "SELECT ROWID,f_table_name,lower(f_geometry_column),0 as read_only,0 as hidden FROM geometry_columns";
                                db.exec(insertSql, null);
                                Logger.log(Level.WARN, TAG + ": " + e.getMessage() + ", cannot insert into geometry_columns_auth.");
                            }

                            // New table
                            sql = "CREATE TABLE IF NOT EXISTS geometry_columns_field_infos ( f_table_name TEXT NOT NULL, f_geometry_column TEXT NOT NULL, " +
                                    "ordinal INTEGER NOT NULL, column_name TEXT NOT NULL, null_values INTEGER NOT NULL, " +
                                    "integer_values INTEGER NOT NULL, double_values INTEGER NOT NULL, text_values INTEGER NOT NULL, " +
                                    "blob_values INTEGER NOT NULL, max_size INTEGER, integer_min INTEGER, integer_max INTEGER, " +
                                    "double_min DOUBLE, double_max DOUBLE, " +
                                    "CONSTRAINT pk_gcfld_infos PRIMARY KEY (f_table_name, f_geometry_column, ordinal, column_name), " +
                                    "CONSTRAINT fk_gcfld_infos FOREIGN KEY (f_table_name, f_geometry_column) REFERENCES geometry_columns (f_table_name, f_geometry_column) ON DELETE CASCADE)";
                            // Created empty; nothing in this method fills it.
                            db.exec(sql, null);

                            // New table
                            try {
                                // Create and fill share one try, so when the create fails the
                                // insert is skipped and only a warning is logged.
                                sql = "CREATE TABLE geometry_columns_statistics ( f_table_name TEXT NOT NULL, f_geometry_column TEXT NOT NULL, " +
                                        "last_verified TIMESTAMP, row_count INTEGER, " +
                                        "extent_min_x DOUBLE, extent_min_y DOUBLE, extent_max_x DOUBLE, extent_max_y DOUBLE, " +
                                        "CONSTRAINT pk_gc_statistics PRIMARY KEY (f_table_name, f_geometry_column), " +
                                        "CONSTRAINT fk_gc_statistics FOREIGN KEY (f_table_name, f_geometry_column) REFERENCES geometry_columns (f_table_name, f_geometry_column) ON DELETE CASCADE)";
                                db.exec(sql, null);
                                // Only the names and rowids are filled. Row counts, extents and
                                // last_verified stay null because those columns have no defaults.
                                sql = "INSERT INTO geometry_columns_statistics (ROWID,f_table_name,f_geometry_column) " +
                                        "SELECT ROWID,f_table_name,f_geometry_column FROM geometry_columns";
                                db.exec(sql, null);
                            } catch (jsqlite.Exception e) {
                                Logger.log(Level.WARN, TAG + ": " + e.getMessage() + " and cannot be created.");
                            }

                            // New table
                            sql = "CREATE TABLE IF NOT EXISTS sql_statements_log ( " +
                                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                    "time_start TIMESTAMP NOT NULL DEFAULT '0000-01-01T00:00:00.000Z', " +
                                    "time_end TIMESTAMP NOT NULL DEFAULT '0000-01-01T00:00:00.000Z', " +
                                    "user_agent TEXT NOT NULL, sql_statement TEXT NOT NULL, success INTEGER NOT NULL DEFAULT 0, " +
                                    "error_cause TEXT NOT NULL DEFAULT 'ABORTED', " +
                                    "CONSTRAINT sqllog_success CHECK (success IN (0,1)))";
                            // success is checked to 0 or 1. A row inserted without them gets
                            // success 0 and error_cause 'ABORTED'.
                            db.exec(sql, null);

                            // New table
                            sql = "CREATE TABLE IF NOT EXISTS views_geometry_columns_auth ( view_name TEXT NOT NULL, view_geometry TEXT NOT NULL, hidden INTEGER NOT NULL, " +
                                    "CONSTRAINT pk_vwgc_auth PRIMARY KEY (view_name, view_geometry), " +
                                    "CONSTRAINT fk_vwgc_auth FOREIGN KEY (view_name, view_geometry) REFERENCES views_geometry_columns (view_name, view_geometry) ON DELETE CASCADE, " +
                                    "CONSTRAINT ck_vwgc_hidden CHECK (hidden IN (0,1)))";
                            // This and the following new tables use IF NOT EXISTS, so rerunning
                            // the step after a partial failure does not fail here. Their ON DELETE
                            // CASCADE takes effect only on connections with foreign keys on, as
                            // openDatabaseWithForeignKeys sets; the connection used here does not.
                            db.exec(sql, null);

                            // New table
                            sql = "CREATE TABLE IF NOT EXISTS views_geometry_columns_field_infos ( view_name TEXT NOT NULL, view_geometry TEXT NOT NULL, " +
                                    "ordinal INTEGER NOT NULL, column_name TEXT NOT NULL, null_values INTEGER NOT NULL, " +
                                    "integer_values INTEGER NOT NULL, double_values INTEGER NOT NULL, text_values INTEGER NOT NULL, " +
                                    "blob_values INTEGER NOT NULL, max_size INTEGER, integer_min INTEGER, integer_max INTEGER, " +
                                    "double_min DOUBLE, double_max DOUBLE, " +
                                    "CONSTRAINT pk_vwgcfld_infos PRIMARY KEY (view_name, view_geometry, ordinal, column_name), " +
                                    "CONSTRAINT fk_vwgcfld_infos FOREIGN KEY (view_name, view_geometry) REFERENCES views_geometry_columns (view_name, view_geometry) ON DELETE CASCADE)";
                            // Same column layout as geometry_columns_field_infos, keyed by view
                            // name and view geometry instead of table and geometry column.
                            db.exec(sql, null);

                            // New table
                            sql = "CREATE TABLE IF NOT EXISTS views_geometry_columns_statistics ( view_name TEXT NOT NULL, view_geometry TEXT NOT NULL, " +
                                    "last_verified TIMESTAMP, row_count INTEGER, " +
                                    "extent_min_x DOUBLE, extent_min_y DOUBLE, extent_max_x DOUBLE, extent_max_y DOUBLE, " +
                                    "CONSTRAINT pk_vwgc_statistics PRIMARY KEY (view_name, view_geometry), " +
                                    "CONSTRAINT fk_vwgc_statistics FOREIGN KEY (view_name, view_geometry) REFERENCES views_geometry_columns (view_name, view_geometry) ON DELETE CASCADE)";
                            // Same layout as geometry_columns_statistics, keyed by view. Unlike
                            // that table, it is not filled here.
                            db.exec(sql, null);

                            // New table
                            sql = "CREATE TABLE IF NOT EXISTS virts_geometry_columns_auth ( virt_name TEXT NOT NULL, virt_geometry TEXT NOT NULL, hidden INTEGER NOT NULL, " +
                                    "CONSTRAINT pk_vrtgc_auth PRIMARY KEY (virt_name, virt_geometry), " +
                                    "CONSTRAINT fk_vrtgc_auth FOREIGN KEY (virt_name, virt_geometry) REFERENCES virts_geometry_columns (virt_name, virt_geometry) ON DELETE CASCADE, " +
                                    "CONSTRAINT ck_vrtgc_hidden CHECK (hidden IN (0,1)))";
                            // Auth table for virtual tables; it has no read_only column because
                            // vector_layers_auth reports 1 for every virtual layer.
                            db.exec(sql, null);

                            // New table
                            sql = "CREATE TABLE IF NOT EXISTS virts_geometry_columns_field_infos ( virt_name TEXT NOT NULL, virt_geometry TEXT NOT NULL, " +
                                    "ordinal INTEGER NOT NULL, column_name TEXT NOT NULL, null_values INTEGER NOT NULL, " +
                                    "integer_values INTEGER NOT NULL, double_values INTEGER NOT NULL, text_values INTEGER NOT NULL, " +
                                    "blob_values INTEGER NOT NULL, max_size INTEGER, integer_min INTEGER, integer_max INTEGER, " +
                                    "double_min DOUBLE, double_max DOUBLE, " +
                                    "CONSTRAINT pk_vrtgcfld_infos PRIMARY KEY (virt_name, virt_geometry, ordinal, column_name), " +
                                    "CONSTRAINT fk_vrtgcfld_infos FOREIGN KEY (virt_name, virt_geometry) REFERENCES virts_geometry_columns (virt_name, virt_geometry) ON DELETE CASCADE)";
                            // Same field-info layout again, keyed by virtual table name and
                            // geometry column.
                            db.exec(sql, null);

                            // New table
                            sql = "CREATE TABLE IF NOT EXISTS virts_geometry_columns_statistics ( virt_name TEXT NOT NULL, virt_geometry TEXT NOT NULL, " +
                                    "last_verified TIMESTAMP, row_count INTEGER, " +
                                    "extent_min_x DOUBLE, extent_min_y DOUBLE, extent_max_x DOUBLE, extent_max_y DOUBLE, " +
                                    "CONSTRAINT pk_vrtgc_statistics PRIMARY KEY (virt_name, virt_geometry), " +
                                    "CONSTRAINT fk_vrtgc_statistics FOREIGN KEY (virt_name, virt_geometry) REFERENCES virts_geometry_columns (virt_name, virt_geometry) ON DELETE CASCADE)";
                            // Statistics for virtual tables are created empty, like those for
                            // views.
                            db.exec(sql, null);

                            // New view
                            sql = "CREATE VIEW IF NOT EXISTS vector_layers_auth AS " +
                                    "SELECT 'SpatialTable' AS layer_type, f_table_name AS table_name, " +
                                    "f_geometry_column AS geometry_column, read_only AS read_only, " +
                                    "hidden AS hidden FROM geometry_columns_auth " +
                                    "UNION " +
                                    "SELECT 'SpatialView' AS layer_type, a.view_name AS table_name, " +
                                    "a.view_geometry AS geometry_column, b.read_only AS read_only, " +
                                    "a.hidden AS hidden " +
                                    "FROM views_geometry_columns_auth AS a " +
                                    "JOIN views_geometry_columns AS b ON (Upper(a.view_name) = Upper(b.view_name) AND Upper(a.view_geometry) = Upper(b.view_geometry)) " +
                                    "UNION " +
                                    "SELECT 'VirtualShape' AS layer_type, virt_name AS table_name, " +
                                    "virt_geometry AS geometry_column, 1 AS read_only, " +
                                    "hidden AS hidden FROM virts_geometry_columns_auth";
                            // Views take read_only from views_geometry_columns through an inner
                            // JOIN, so an auth row with no matching view registration does not
                            // appear. Virtual layers always report read_only 1, and table layers
                            // take both flags from geometry_columns_auth.
                            db.exec(sql, null);

                            // New view
                            sql = "CREATE VIEW IF NOT EXISTS vector_layers_field_infos AS " +
                                    "SELECT 'SpatialTable' AS layer_type, f_table_name AS table_name, " +
                                    "f_geometry_column AS geometry_column, ordinal AS ordinal, " +
                                    "column_name AS column_name, null_values AS null_values, " +
                                    "integer_values AS integer_values, double_values AS double_values, " +
                                    "text_values AS text_values, blob_values AS blob_values, " +
                                    "max_size AS max_size, integer_min AS integer_min, " +
                                    "integer_max AS integer_max, double_min AS double_min, double_max double_max " +
                                    "FROM geometry_columns_field_infos " +
                                    "UNION " +
                                    "SELECT 'SpatialView' AS layer_type, view_name AS table_name, " +
                                    "view_geometry AS geometry_column, ordinal AS ordinal, " +
                                    "column_name AS column_name, null_values AS null_values, " +
                                    "integer_values AS integer_values, double_values AS double_values, " +
                                    "text_values AS text_values, blob_values AS blob_values, " +
                                    "max_size AS max_size, integer_min AS integer_min, " +
                                    "integer_max AS integer_max, double_min AS double_min, double_max double_max " +
                                    "FROM views_geometry_columns_field_infos " +
                                    "UNION " +
                                    "SELECT 'VirtualShape' AS layer_type, virt_name AS table_name, " +
                                    "virt_geometry AS geometry_column, ordinal AS ordinal, " +
                                    "column_name AS column_name, null_values AS null_values, " +
                                    "integer_values AS integer_values, double_values AS double_values, " +
                                    "text_values AS text_values, blob_values AS blob_values, " +
                                    "max_size AS max_size, integer_min AS integer_min, " +
                                    "integer_max AS integer_max, double_min AS double_min, double_max double_max " +
                                    "FROM virts_geometry_columns_field_infos";
                            // Combines the three field-info tables under one layer_type column.
                            // Because UNION removes duplicates, two identical rows from different
                            // sources still stay apart through their differing layer_type.
                            db.exec(sql, null);

                            // New view
                            sql = "CREATE VIEW IF NOT EXISTS vector_layers_statistics AS " +
                                    "SELECT 'SpatialTable' AS layer_type, f_table_name AS table_name, " +
                                    "f_geometry_column AS geometry_column, last_verified AS last_verified, " +
                                    "row_count AS row_count, extent_min_x AS extent_min_x, extent_min_y AS extent_min_y, " +
                                    "extent_max_x AS extent_max_x, extent_max_y AS extent_max_y " +
                                    "FROM geometry_columns_statistics " +
                                    "UNION " +
                                    "SELECT 'SpatialView' AS layer_type, view_name AS table_name, " +
                                    "view_geometry AS geometry_column, last_verified AS last_verified, " +
                                    "row_count AS row_count, extent_min_x AS extent_min_x, extent_min_y AS extent_min_y, " +
                                    "extent_max_x AS extent_max_x, extent_max_y AS extent_max_y " +
                                    "FROM views_geometry_columns_statistics " +
                                    "UNION " +
                                    "SELECT 'VirtualShape' AS layer_type, virt_name AS table_name, " +
                                    "virt_geometry AS geometry_column, last_verified AS last_verified, " +
                                    "row_count AS row_count, extent_min_x AS extent_min_x, extent_min_y AS extent_min_y, " +
                                    "extent_max_x AS extent_max_x, extent_max_y AS extent_max_y " +
                                    "FROM virts_geometry_columns_statistics";
                            // Same three-way union for the statistics tables, which lets callers
                            // query one view for any layer type.
                            db.exec(sql, null);

                            // Views of version 1 that are now deleted
                            db.exec("DROP VIEW IF EXISTS geom_cols_ref_sys", null);

                            // Recreate the geometry constraint triggers of every geometry table
                            Map<String, String> entries = new HashMap<>();

                            // Reads every registered geometry table after the copy above, so an
                            // empty geometry_columns creates no triggers.
                            TableResult tr = db.get_table("SELECT f_table_name,f_geometry_column FROM geometry_columns");
                            for (Object row : tr.rows) {
                                String[] columns = (String[]) row;
                                // The map is keyed by table name, so a table listed with several
                                // geometry columns keeps only the last row read and gets triggers
                                // for that column alone.
                                entries.put(columns[0], columns[1]);
                            }

                            for (String tableName : entries.keySet()) {
                                String geomColName = entries.get(tableName);

                                // The existing trigger is dropped first, so creating it below
                                // cannot fail because one of that name is already there.
                                db.exec("drop trigger if exists \"ggi_" + tableName + "_geom\"", null);
                                // Table and column names are spliced into the SQL, quoted with
                                // double quotes as identifiers and single quotes as literals. The
                                // trigger rolls back an insert when the subquery yields null,
                                // meaning no geometry_columns row matches the names
                                // case-insensitively with GeometryConstraints(...) = 1. Example:
                                // for table "roads" and column "geom", an insert passes only if
                                // GeometryConstraints(NEW."geom", geometry_type, srid) returns 1
                                // for that row.
                                String triggerSql = "CREATE TRIGGER \"ggi_" + tableName + "_geom\" BEFORE INSERT ON \"" + tableName + "\"\n" +
                                        "FOR EACH ROW BEGIN\n" +
                                        "SELECT RAISE(ROLLBACK, '" + tableName + "." + geomColName + " violates Geometry constraint [geom-type or SRID not allowed]')\n" +
                                        "WHERE (SELECT geometry_type FROM geometry_columns\n" +
                                        "WHERE Lower(f_table_name) = Lower('" + tableName + "') AND Lower(f_geometry_column) = Lower('" + geomColName + "')\n" +
                                        "AND GeometryConstraints(NEW.\"" + geomColName + "\", geometry_type, srid) = 1) IS NULL;\nEND";
                                db.exec(triggerSql, null);

                                // Same drop-then-create pattern for the update trigger.
                                db.exec("drop trigger if exists \"ggu_" + tableName + "_geom\"", null);
                                // BEFORE UPDATE OF fires only when the geometry column appears in
                                // the UPDATE's SET list, so updates to other columns skip the
                                // check.
                                triggerSql = "CREATE TRIGGER \"ggu_" + tableName + "_geom\" BEFORE UPDATE OF \"" + geomColName + "\" ON \"" + tableName + "\"\n" +
                                        "FOR EACH ROW BEGIN\n" +
                                        "SELECT RAISE(ROLLBACK, '" + tableName + "." + geomColName + " violates Geometry constraint [geom-type or SRID not allowed]')\n" +
                                        "WHERE (SELECT geometry_type FROM geometry_columns\n" +
                                        "WHERE Lower(f_table_name) = Lower('" + tableName + "') AND Lower(f_geometry_column) = Lower('" + geomColName + "')\n" +
                                        "AND GeometryConstraints(NEW.\"" + geomColName + "\", geometry_type, srid) = 1) IS NULL;\nEND";
                                db.exec(triggerSql, null);
                            }

                            // Reached only when no statement above threw past its own catch, so
                            // version 2 is recorded only after the whole step ran through.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("sqlite_db_version", 2);
                            editor.apply();
                        }
                    } catch (jsqlite.Exception e) {
                        // Any jsqlite.Exception not handled locally lands here. The recorded
                        // version stays at its last value, so the pending steps rerun on the next
                        // call; db is still open and non-null, so the outer finally closes it.
                        Logger.error("Could not update db version, " + e.getMessage());
                        throw new IOException(e);
                    }

                    try {
                        // Normal close after a finished upgrade.
                        db.close();
                    } catch (Exception e) {
                        Logger.error(e);
                        throw new IOException("Error closing spatial database.", e);
                    } finally {
                        // Setting db to null even when close throws keeps the outer finally from
                        // closing the same connection a second time.
                        db = null;
                    }
                }
            }
        } finally {
            // Non-null only when an exception skipped the inner close. If that close throws too,
            // Java propagates the new IOException in place of the one already in flight.
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {
                    Logger.error(e);
                    throw new IOException("Error closing spatial database.", e);
                }
            }
        }
    }

    /**
     * This method transforms a given Class into a SQLite data type.
     *
     * @param javaType the Java class you want to know the corresponding SQLite data type for.
     * @return the SQLite data type.
     */
    public static String getSqliteType(Class<?> javaType) {
        // handle string class
        if (javaType.equals(String.class)) {
            // String is final, so equals and isAssignableFrom give the same answer; it is tested
            // before Number so the branches cannot overlap.
            return "TEXT";
        } else if (Number.class.isAssignableFrom(javaType)) {
            // handle numerics
            if (javaType.equals(Byte.class)) {
                // Exact class comparison. Primitive classes such as int.class are not assignable
                // to Number, Date or Boolean, so they fall through to the TEXT fallback. A null
                // javaType throws NullPointerException at the first equals call.
                return "TINYINT";
            } else if (javaType.equals(Short.class)) {
                return "SMALLINT";
            } else if (javaType.equals(Integer.class)) {
                return "INTEGER";
            } else if (javaType.equals(Long.class) || javaType.equals(BigInteger.class)) {
                // BigInteger shares BIGINT with Long, although its values are not bounded to 64
                // bits.
                return "BIGINT";
            } else if (javaType.equals(Float.class)) {
                return "FLOAT";
            } else if (javaType.equals(Double.class)) {
                return "DOUBLE";
            } else if (javaType.equals(BigDecimal.class)) {
                return "NUMERIC";
            } else {
                // Any other Number subclass, for example AtomicInteger, is logged and mapped to
                // NUMERIC, the same type as BigDecimal.
                Logger.log(Level.WARN, "not explicitly handled numeric class to SQLite dataype - " + javaType);
                return "NUMERIC";
            }
        } else if (Date.class.isAssignableFrom(javaType)) {
            // isAssignableFrom accepts subclasses, so java.sql.Date and java.sql.Timestamp also
            // map to DATE.
            return "DATE";
        } else if (Boolean.class.isAssignableFrom(javaType)) {
            // Boolean shares TINYINT with Byte.
            return "TINYINT";
        }
        // fall back to TEXT
        return "TEXT";
    }

    /**
     * Copy from one stream (input) to another (output).
     *
     * @param inStream  the input stream.
     * @param outStream the output stream.
     * @throws IOException an I/O error occurred during copying.
     */
    private static void copyStream(InputStream inStream, OutputStream outStream) throws IOException {
        // Copies in 1024-byte chunks until read returns -1. Neither stream is closed here; the
        // caller owns both.
        byte[] buf = new byte[1024];
        int count;
        while ((count = inStream.read(buf)) != -1) {
            // Only count bytes are written, because the last read usually fills the buffer only
            // partly.
            outStream.write(buf, 0, count);
        }
    }

    /**
     * Installs the velvidex database from the application assets folder to the internal storage.
     *
     * @param context     context of application.
     * @param overwriting if true, an already installed db will be overwritten.
     * @return false if installing the db failed, true otherwise.
     * @throws IOException an I/O error occurred while installing.
     */
    public static boolean installDatabase(Context context, boolean overwriting) throws IOException {
        // Stays true when no copy is needed, so an existing file without overwriting reports
        // success.
        boolean success = true;
        // True only when the copy finished. It tells upgradeSchema to record version 2 rather than
        // upgrade.
        boolean newDb = false;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        // Resolving the path may itself move a legacy database file into the private directory.
        File databaseFile = getDatabaseFile(context);
        // Checked without the lock first so the common case, file present and no overwrite, never
        // locks; the check is repeated under the lock below.
        if (!databaseFile.exists() || overwriting) {
            dbLock.lock();
            // A second thread may have finished the install while this one waited for the lock, so
            // existence is checked again before copying.
            if (!getDatabaseFile(context).exists() || overwriting) {
                try {
                    // The asset name comes from a string resource whose value is not shown here.
                    AssetManager assetManager = context.getAssets();
                    // string resource: asset name of the bundled database
                    inputStream = assetManager.open(context.getString(2131886510));
                    // FileOutputStream truncates an existing file, so when overwriting, the old
                    // database is replaced in place as the bytes arrive.
                    outputStream = new FileOutputStream(databaseFile);
                    copyStream(inputStream, outputStream);

                    // Only set after copyStream returned, so a partly copied file never counts as
                    // a new install.
                    newDb = true;
                } catch (IOException dbEx) {
                    // The failure is logged and reported through the return value rather than
                    // thrown, and upgradeSchema still runs afterwards with newDb false.
                    Logger.error("could not " + (overwriting ? "overwrite" : "create") + " db: " + dbEx.getMessage());
                    success = false;
                } finally {
                    // Both streams are closed in one try, so an error closing the input skips
                    // closing the output.
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (outputStream != null) {
                            // flush runs before close so the buffered bytes reach the file.
                            outputStream.flush();
                            outputStream.close();
                        }
                    } catch (IOException e) {
                        Logger.log(Level.WARN, "could not close resources after " + (overwriting ? "overwriting" : "creating") + " db: " + e.getMessage());
                    }
                    // The file is deleted only if the output stream had been opened. Example: with
                    // overwriting true and a failing asset open, outputStream is null and the old
                    // database stays.
                    if (!success && outputStream != null) {
                        databaseFile.delete();
                    }
                }
            }
            // Released after the copy block, including after a caught IOException, so other
            // threads can install again.
            dbLock.unlock();
        }

        // Runs on every call, including when nothing was copied and when the copy failed; in those
        // cases newDb is false and the recorded version decides whether upgrade steps run.
        upgradeSchema(context, newDb);

        // Reports the copy result only; an upgrade failure surfaces as the IOException from
        // upgradeSchema instead.
        return success;
    }

    /**
     * Goes through getDatabaseFile, so even this check can move a legacy database into the private
     * directory.
     */
    public static boolean databaseExists(Context context) {
        return getDatabaseFile(context).exists();
    }

    /**
     * @param context application context.
     * @return the database file
     */
    public static File getDatabaseFile(Context context) {
        // The legacy location is the directory FileNames.getAppFilesDir returns; the file name
        // comes from a string resource.
        File files = FileNames.getAppFilesDir(context);
        // string resource: file name of the database
        String dbName = context.getString(2131887175);
        final File legacyDbFile = new File(files, dbName);
        // Always returns the path in the private directory, whether or not a file exists there
        // yet.
        return moveToPrivateDir(context, dbName, legacyDbFile);
    }

    /**
     * Opens the velvidex database read-only.
     *
     * @param context application context.
     * @return the opened database.
     * @throws IOException if the database could not be installed or opened.
     */
    public static Database openDatabase(Context context) throws IOException {
        // Installs and upgrades on every open. The boolean result is ignored, so after a failed
        // copy the open below runs anyway and its error arrives as an IOException.
        installDatabase(context, false);

        // A new connection per call; nothing here caches or shares it.
        Database db = new Database();
        try {
            // open mode 1: read-only
            db.open(getDatabaseFile(context).getAbsolutePath(), 1);

            // keep temporary tables and indices in memory
            db.exec("PRAGMA temp_store = 2", null);
        } catch (jsqlite.Exception e) {
            // Wrapping jsqlite.Exception gives callers a single IOException type for install,
            // upgrade and open failures.
            throw new IOException(e);
        }

        // The caller owns the returned connection and must close it.
        return db;
    }

    /**
     * Opens the velvidex database for reading and writing, with foreign keys enabled.
     *
     * @param context application context.
     * @return the opened database.
     * @throws IOException if the database could not be installed or opened.
     */
    public static Database openDatabaseWithForeignKeys(Context context) throws IOException {
        // Same install-and-upgrade pass as openDatabase before opening.
        installDatabase(context, false);

        Database db = new Database();
        try {
            // open mode 2: read-write
            db.open(getDatabaseFile(context).getAbsolutePath(), 2);

            // keep temporary tables and indices in memory
            db.exec("PRAGMA temp_store = 2", null);
            // enable foreign keys
            db.exec("PRAGMA foreign_keys = ON", null);
        } catch (jsqlite.Exception e) {
            throw new IOException(e);
        }

        // foreign_keys is a per-connection SQLite setting, so the ON DELETE CASCADE constraints
        // created by upgradeSchema act only on connections opened here.
        return db;
    }

    /**
     * Migrates a database from the legacy location into the app-private directory and returns the
     * private path in every case.
     */
    private static File moveToPrivateDir(Context context, String dbName, File oldDbFile) {
        // getDir creates the private "database" directory if it does not exist yet.
        File databaseFolder = context.getDir("database", Context.MODE_PRIVATE);
        File privateDbFile = new File(databaseFolder, dbName);
        // A zero-length legacy file is neither copied nor deleted.
        if (oldDbFile.exists() && oldDbFile.length() > 0) {
            try {
                InputStream inStream = new FileInputStream(oldDbFile);
                // Opening the output truncates any private file already present, so the legacy
                // copy replaces it on every call where the legacy file is non-empty.
                OutputStream outStream = new FileOutputStream(privateDbFile);
                copyStream(inStream, outStream);
            } catch (IOException e) {
                // The failure goes to the standard error stream rather than to Logger.
                e.printStackTrace();
                privateDbFile.delete();
            }
            // The legacy file is deleted only when the private copy has some content. After a
            // failed copy, the partial private file is removed, the legacy file remains and the
            // copy is tried again on the next call.
            if (privateDbFile.length() > 0) {
                // Example: a 4096-byte legacy file copied in full leaves a 4096-byte private file,
                // the legacy file is removed, and later calls skip the copy.
                oldDbFile.delete();
            }
        }
        // The returned File may not exist, for example on a fresh install before the asset copy.
        return privateDbFile;
    }

}
