/*
 * Covers the provider's own commands, reached through SpatialContentProvider and FeatureProvider's
 * helpers. On first start the provider installs the bundled database into the private "database"
 * dir and records version 2. A database found in the app files dir is moved on first access. The
 * file also checks LocationTransformer's forward and inverse transforms, and typed preference
 * reads and writes with their defaults for missing keys. It checks single, transactional and
 * non-transactional SQL execution. Finally, disabling the provider makes table structure be read
 * fresh instead of from its cache.
 */
package de.garverex.android.map.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.preference.PreferenceManager;

import app.feature2.FeatureProvider;
import app.gnss.LocationTransformer;

import de.garverex.android.contentprovider.SpatialContentProvider;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.locationtech.jts.geom.Coordinate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import velvidex.VelvidexHelper;

/** The provider's own commands: install, transforms, preferences and SQL. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProviderCommandsTest {

    final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void providerStartInstallsDatabase() {
        // Acquiring and closing a client is enough to create the provider, which installs the
        // database.
        ctx.getContentResolver().acquireContentProviderClient(SpatialContentProvider.CONTENT_URI).close();
        assertTrue(new java.io.File(ctx.getDir("database", Context.MODE_PRIVATE), "velvidex.sqlite").isFile());
        // Default 0 would mean no install happened; 2 is the version the install records.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(ctx).getInt("sqlite_db_version", 0));
        assertTrue(VelvidexHelper.databaseExists(ctx));
    }

    @Test
    public void legacyDatabaseIsMovedToPrivateDir() throws Exception {
        // Copied from the bundled asset so the legacy file is a valid database before a namespaced
        // table is added.
        java.io.File legacy = new java.io.File(app.util.FileNames.getAppFilesDir(ctx), "velvidex.sqlite");
        try (java.io.InputStream in = ctx.getAssets().open("velvidex.sqlite")) {
            java.nio.file.Files.copy(in, legacy.toPath());
        }
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(legacy.getPath(), null, 0);
        db.execSQL("CREATE TABLE ns1038_1018_legacy (_id INTEGER PRIMARY KEY, v INTEGER)");
        db.execSQL("INSERT INTO ns1038_1018_legacy (v) VALUES (1)");
        db.close();

        // The unprefixed name "legacy" maps to ns1038_1018_legacy; a count of 1 shows the data
        // came along with the moved file.
        assertEquals(1, new FeatureProvider("map.0", "1038_1018").countFeatures(ctx, "legacy"));
        assertFalse(legacy.exists());
    }

    @Test
    public void gpsLocationToGaussKrueger() {
        Location loc = new Location("gps");
        loc.setLongitude(12.0);
        loc.setLatitude(48.0);
        // Transformed into system 31468; the tolerance of 0.5 allows for rounding in the expected
        // easting and northing.
        Coordinate c = new LocationTransformer(loc).transformLocation(ctx, 31468).getCoordinate();
        // zone 4 (central meridian 12°): DHDN with the 7-parameter shift
        assertEquals(4500107.9, c.x, 0.5);
        assertEquals(5317985.6, c.y, 0.5);

        loc.setAltitude(410.0);
        // The extra true keeps the altitude as Z without changing the planar result.
        Coordinate c3 = new LocationTransformer(loc, true).transformLocation(ctx, 31468).getCoordinate();
        assertEquals(c.x, c3.x, 1e-6);
        assertEquals(410.0, c3.getZ(), 1e-9);

        // The inverse transform of the projected coordinate must return the original longitude and
        // latitude within 1e-6.
        Coordinate back = new LocationTransformer(loc).transformCoordinate(ctx, c, 31468);
        assertEquals(12.0, back.x, 1e-6);
        assertEquals(48.0, back.y, 1e-6);
    }

    @Test
    public void loginSettingsReadThroughProvider() {
        // commit() writes synchronously, so the provider's reads below see the values.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString("de.riwa.con_user_key", "anna")
                .putBoolean("de.riwa.con_autosync_key", true)
                .putString("de.riwa.con_port_key", "8443")
                .commit();
        assertEquals("anna", FeatureProvider.getStringPreference(ctx, "de.riwa.con_user_key"));
        assertTrue(FeatureProvider.getBooleanPreference(ctx, "de.riwa.con_autosync_key"));
        // The port is stored as the string "8443" and read back as the int 8443.
        assertEquals(8443, FeatureProvider.getIntPreference(ctx, "de.riwa.con_port_key"));
        // Missing keys give "" for strings, NaN for floats and null for string sets, as the next
        // assertions check.
        assertEquals("", FeatureProvider.getStringPreference(ctx, "missing"));
        assertTrue(Float.isNaN(FeatureProvider.getFloatPreference(ctx, "missing")));

        assertTrue(FeatureProvider.putStringSetPreference(ctx, "modules", new HashSet<>(Arrays.asList("a", "b"))));
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), FeatureProvider.getStringSetPreference(ctx, "modules"));
        assertEquals(null, FeatureProvider.getStringSetPreference(ctx, "missing"));
        // putStringPreference returns the stored value, not a success flag.
        assertEquals("http://host/x", FeatureProvider.putStringPreference(ctx, "url", "http://host/x"));
        assertEquals("http://host/x", FeatureProvider.getStringPreference(ctx, "url"));
    }

    @Test
    public void transactionalSqlsRollBackOnError() {
        FeatureProvider store = new FeatureProvider("map.0", "1038_1018");
        assertEquals(1300, FeatureProvider.getVersionCode(ctx));
        assertTrue(store.executeSql(ctx, "CREATE TABLE ns1038_1018_t (_id INTEGER PRIMARY KEY, v INTEGER)"));
        // Failing SQL is reported as false rather than thrown.
        assertFalse(store.executeSql(ctx, "INSERT INTO nowhere VALUES (1)"));

        // The two statements run in one transaction: the second fails, so the first insert is
        // rolled back and the count stays 0.
        assertFalse(store.executeSqls(ctx, "INSERT INTO ns1038_1018_t (v) VALUES (1)", "INSERT INTO nowhere VALUES (2)"));
        assertEquals(0, store.countFeatures(ctx, "t"));
        // The legacy variant takes an array; both inserts succeed, giving 2 rows.
        assertTrue(store.executeLegacySqls(ctx, new String[]{"INSERT INTO ns1038_1018_t (v) VALUES (3)", "INSERT INTO ns1038_1018_t (v) VALUES (4)"}));
        assertEquals(2, store.countFeatures(ctx, "t"));
    }

    @Test
    public void disabledProviderReadsStructureFresh() {
        FeatureProvider store = new FeatureProvider("map.0", "1038_1018");
        store.createFeatureStore(ctx, SpatialProviderFeatureTest.pointSchema());
        assertFalse(store.tableHasColumnValues(ctx, SpatialProviderFeatureTest.TABLE, "extra"));
        // Raw SQL adds the column behind the provider's back, so its cached structure is now
        // stale.
        store.executeSql(ctx, "ALTER TABLE ns1038_1018_so_vm_punkte ADD COLUMN extra TEXT");
        // enabled: the cached structure still answers
        assertFalse(store.tableHasColumnValues(ctx, SpatialProviderFeatureTest.TABLE, "extra"));
        // Once the provider is disabled, the structure is read fresh and the new column is seen.
        SpatialContentProvider.setEnabled(false);
        try {
            assertTrue(store.tableHasColumnValues(ctx, SpatialProviderFeatureTest.TABLE, "extra"));
        } finally {
            // Re-enabled in finally, so the static switch does not carry into later tests even
            // when the assertion fails.
            SpatialContentProvider.init(true);
        }
    }
}
