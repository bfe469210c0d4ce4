/*
 * Runs the module import end to end, from the module screen through SyncManagerService, under
 * Robolectric. Each test first puts a module's tables and a zipped project map on the inherited
 * server. importSelection then clicks the module's row, the import menu item and a dialog option.
 * runStartedService builds the service from the intent the screen recorded, waits until it stops
 * itself and reads the module's SyncStatus. The order matters: a started-service intent exists
 * only after importSelection, and each one is consumed once. The assertions cover local feature
 * counts, the imported-module preference, module files after a cancel or failure, and the WMTS
 * tile cache.
 */
package de.garverex.android.map.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import app.cache.ModulePrefs;
import app.dataimport.ImportEnvelopeStore;
import app.dataimport.WmtsTileCache;
import app.feature2.FeatureProvider;
import app.util.ConnectionManager.ConnectionMode;

import de.garverex.android.map.R;
import de.garverex.android.map.ui.ModulesActivity;
import de.garverex.android.map.ui.ModulesActivityTest;
import de.garverex.android.map.ui.ServerScreenTest;
import de.garverex.android.util.SyncStatusManager;
import de.garverex.android.util.SyncStatusManager.Status;
import de.garverex.riwajump.model.FeaturestoreMetadataModel;
import de.garverex.riwajump.model.LayerManagerModel;
import de.garverex.riwajump.model.TaskModel;
import de.garverex.riwajump.model.io.XStreamUtil;
import de.garverex.riwajump.model.layerable.AbstractLayerableModel;
import de.garverex.riwajump.model.layerable.CategoryModel;
import de.garverex.riwajump.model.layerable.LayerModel;
import de.garverex.riwajump.model.layerable.WMTSLayerModel;
import de.garverex.riwajump.model.search.RootSearchModel;
import de.garverex.riwajump.model.search.SearchCollectionModel;
import de.garverex.riwajump.model.style.ColorThemingStyleModel;
import de.garverex.riwajump.model.style.SimpleStyleCollectionModel;
import de.garverex.riwajump.model.style.WMTSStyleModel;
import de.garverex.riwajump.model.style.theme.DynamicThemeSourceModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.ows.OwsServer;

/** The module import (tables and offline tiles) as the module screen's import selection starts it. */
public class ModuleImportServiceTest extends ServerScreenTest {

    /** A module map (zipped project) whose root holds the layer in one category, and the searches. */
    private static byte[] mapFile(AbstractLayerableModel layer, RootSearchModel... searches) throws Exception {
        layer.setKey("7");
        layer.setVisible(true);
        // mapFile changes the layer passed in (its key and visibility), so a caller that reuses
        // the returned layer gets these values along with it.
        CategoryModel cat = new CategoryModel();
        cat.setName(layer.getName());
        cat.setVisible(true);
        cat.addLayerable(layer);
        CategoryModel root = new CategoryModel();
        root.setName("root");
        root.addSubcategory(cat);
        LayerManagerModel lm = new LayerManagerModel();
        lm.setRootcat(root);
        TaskModel task = new TaskModel();
        task.setPrjversion(20);
        task.setLayerManager(lm);
        // The search collection is always built but is stored in the blackboard only when at least
        // one search was passed.
        SearchCollectionModel local = new SearchCollectionModel();
        for (RootSearchModel search : searches) {
            local.addSearch(search);
        }
        // a map without searches has no LOCAL_SEARCHES
        if (searches.length > 0) {
            task.getBlackboard().put("LOCAL_SEARCHES", local);
        }
        // project.xml is the zip's only entry, holding the XStream task XML as UTF-8 bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The try-with-resources closes the zip before toByteArray runs; without that close, the
        // bytes would lack the zip's central directory and could not be read as an archive.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("project.xml"));
            zip.write(XStreamUtil.getTaskXStream().toXML(task).getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** Selects the module's row, asks for the import and picks the dialog's option; returns the screen. */
    private ModulesActivity importSelection(String module, int option) throws Exception {
        ModulesActivity activity = ModulesActivityTest.open(context, ConnectionMode.IMPORT);
        ListView list = activity.findViewById(R.id.mod_list);
        // Every row whose name matches is clicked, so two rows with the same name are both
        // clicked; if no name matches, no row is clicked at all.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            de.garverex.android.module.Module row = (de.garverex.android.module.Module) list.getAdapter().getItem(i);
            if (module.equals(row.getName())) {
                shadowOf(list).performItemClick(i);
            }
        }
        shadowOf(activity).clickMenuItem(R.id.import_selection);
        // Idling lets the menu action show its dialog before getLatestAlertDialog is asked for it.
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        // The second idle runs the option's handler, which starts the service or the map screen,
        // before the screen is returned.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Runs the service with the intent the screen started, until it stops itself (bounded). */
    private SyncStatusManager.SyncStatus runStartedService(int moduleKey) throws InterruptedException {
        // getNextStartedService removes the oldest recorded intent, so each importSelection that
        // starts the service should be followed by exactly one call here.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return runService(Robolectric.buildService(SyncManagerService.class, intent).create().startCommand(0, 1).get(), moduleKey);
    }

    /** Waits (bounded) until the started service stops itself; returns the module's status. */
    private SyncStatusManager.SyncStatus runService(SyncManagerService service, int moduleKey) throws InterruptedException {
        // The wait is capped at 60 s. The status is read whether or not the service stopped, so a
        // timeout shows up as a wrong status in the assertions and does not hang the test.
        long end = System.currentTimeMillis() + 60000;
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
            // Idling runs what the work posts to the main looper, and the sleep gives the work
            // done off that looper time to progress.
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // One last idle flushes posts made just before stopSelf.
        ShadowLooper.idleMainLooper();
        return SyncStatusManager.Companion.obtain(context).getSyncStatus(moduleKey);
    }

    /** Module 3001 with a layer table (and a dynamic theme on it) and a search table on the stand-in; returns the layer. */
    private LayerModel leitungenModule() throws Exception {
        GeometryFactory geometries = new GeometryFactory();
        // The table gets module key 3001, structure key 3002, key column gid, then name/type
        // pairs; insert takes values in that attribute order.
        server.addTable(3001, 3002, "leitung", "gid", "name", String.class, "geom", Geometry.class);
        server.insert(3001, 3002, "leitung", "L1", geometries.createPoint(new Coordinate(566800, 5933500)));
        server.insert(3001, 3002, "leitung", "L2", geometries.createPoint(new Coordinate(566900, 5933600)));
        LayerModel layer = new LayerModel();
        layer.setName("Leitungen");
        FeaturestoreMetadataModel fmd = new FeaturestoreMetadataModel();
        // The datastore name joins the module and structure keys, and it is the same store name
        // the tests open with FeatureProvider.
        fmd.setStrDatastoreName("3001_3002");
        fmd.setStrDatatypeName("leitung");
        fmd.setArrAttributes(new String[] {"name", "geom"});
        layer.setFmd(fmd);
        // a dynamic theme on the layer's own table: its request is merged with the layer's
        DynamicThemeSourceModel theme = new DynamicThemeSourceModel();
        theme.setDatatypeName("leitung");
        ColorThemingStyleModel themed = new ColorThemingStyleModel();
        themed.setThemeSource(theme);
        SimpleStyleCollectionModel styles = new SimpleStyleCollectionModel(true);
        styles.addStyle(themed);
        layer.addStyleCollection(styles);
        // The strasse table is brought along only through the streets search that mapFile writes
        // into LOCAL_SEARCHES.
        server.addTable(3001, 3002, "strasse", "gid", "name", String.class);
        server.insert(3001, 3002, "strasse", "Am Deich");
        RootSearchModel streets = new RootSearchModel();
        streets.setName("Strasse");
        streets.setDatastore("3001_3002");
        streets.setDatatypeName("strasse");
        streets.setAttributes(new String[] {"name"});
        // The map registered as nord for module 3001 is the file the cancel test later finds as
        // 3001_nord.jmp in the module directory.
        server.putMapFile(3001, "nord", mapFile(layer, streets));
        return layer;
    }

    @Test
    public void importsModuleTables() throws Exception {
        leitungenModule();
        // Option 0 of the import dialog is the table import, which starts the service directly.
        importSelection("Leitungen", 0);
        SyncStatusManager.SyncStatus status = runStartedService(3001);

        // The status text is passed as the assertion message, so a failing run shows the service's
        // own reason.
        assertEquals(status.getText(), Status.FINISHED, status.getStatus());
        assertEquals(2, new FeatureProvider(APP_ID, "3001_3002").countFeatures(context, "leitung"));
        assertEquals(1, new FeatureProvider(APP_ID, "3001_3002").countFeatures(context, "strasse"));
        assertTrue(ModulePrefs.getImportedKeys(PreferenceManager.getDefaultSharedPreferences(context)).contains(3001));
    }

    @Test
    public void importsMapWithoutLocalSearches() throws Exception {
        // This replaces the map that leitungenModule registered with one built from the same layer
        // but no searches, so the project has no LOCAL_SEARCHES entry; only leitung is checked
        // because strasse is no longer named.
        server.putMapFile(3001, "nord", mapFile(leitungenModule()));
        importSelection("Leitungen", 0);
        SyncStatusManager.SyncStatus status = runStartedService(3001);

        assertEquals(status.getText(), Status.FINISHED, status.getStatus());
        assertEquals(2, new FeatureProvider(APP_ID, "3001_3002").countFeatures(context, "leitung"));
    }

    /**
     * The notification's cancel action, pressed while the module map loads (its progress shows),
     * aborts the import: it ends CANCELED, though the table import still reports its start, the
     * module files come back from bak/ and the module stays imported.
     */
    @Test
    public void cancelDuringImportEndsCanceled() throws Exception {
        leitungenModule();
        importSelection("Leitungen", 0);
        // A first full import fills the module directory, so the second run has files to move
        // aside and restore.
        runStartedService(3001);
        File moduleDir = ModulePrefs.getModuleDir(context, 3001);
        // The file names are kept sorted in a TreeSet so the set can be compared with the listing
        // after the cancel.
        java.util.Set<String> files = new java.util.TreeSet<>(java.util.Arrays.asList(moduleDir.list()));
        assertTrue(files.toString(), files.contains("3001_nord.jmp"));
        importSelection("Leitungen", 0);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The second run is built here and not through runStartedService, so the test can act
        // while the service is still working.
        SyncManagerService service = Robolectric.buildService(SyncManagerService.class, intent).create().startCommand(0, 1).get();
        // The same status object is read again and again, which shows that the service updates it
        // in place.
        SyncStatusManager.SyncStatus status = SyncStatusManager.Companion.obtain(context).getSyncStatus(3001);
        long end = System.currentTimeMillis() + 10000;
        // The loop polls for up to 10 s, without idling, until the text says the map import has
        // started; only then is cancel pressed, so it lands in that phase.
        while (!context.getString(R.string.core_startMapImport).equals(status.getText()) && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        // The status's first action carries the notification's cancel PendingIntent.
        status.getActions().get(0).getIntent().send();
        runService(service, 3001);

        assertEquals(status.getText(), Status.CANCELED, status.getStatus());
        assertEquals(files, new java.util.TreeSet<>(java.util.Arrays.asList(moduleDir.list())));
        assertTrue(ModulePrefs.getImportedKeys(PreferenceManager.getDefaultSharedPreferences(context)).contains(3001));
    }

    /** A re-import whose only map file cannot be read fails and leaves the module's files as they were. */
    @Test
    public void unreadableMapKeepsModuleFiles() throws Exception {
        leitungenModule();
        importSelection("Leitungen", 0);
        runStartedService(3001);
        File moduleDir = ModulePrefs.getModuleDir(context, 3001);
        java.util.Map<String, byte[]> files = new java.util.TreeMap<>();
        // Only plain files directly in the module directory are captured, with their full bytes,
        // so the later check is byte-for-byte and not by name.
        for (File file : moduleDir.listFiles(File::isFile)) {
            files.put(file.getName(), FileUtils.readFileToByteArray(file));
        }
        assertTrue(files.keySet().toString(), files.containsKey("3001_nord.jmp"));
        // Bytes that are not a zip make the map unreadable on the re-import.
        server.putMapFile(3001, "nord", "no project".getBytes());
        importSelection("Leitungen", 0);
        SyncStatusManager.SyncStatus status = runStartedService(3001);

        assertEquals(status.getText(), Status.ERROR, status.getStatus());
        // Every captured file must still exist with identical content; a file added by the failed
        // run would not make this loop fail.
        for (java.util.Map.Entry<String, byte[]> file : files.entrySet()) {
            assertArrayEquals(file.getKey(), file.getValue(), FileUtils.readFileToByteArray(new File(moduleDir, file.getKey())));
        }
    }

    // No low-space test of the tile loop: its check (FileNames.getUsableSpaceOf) asks
    // File.getUsableSpace of the cache dir the import has just made, i.e. the real disk;
    // ShadowStatFs fakes only android.os.StatFs.
    @Test
    public void importsWmtsTilesForRectangle() throws Exception {
        OwsServer ows = new OwsServer();
        // start(0) is paired with wmtsUrl(), so the style points at whatever address the server
        // reports.
        ows.start(0);
        try {
            double x0 = 400000, y0 = 5600000;
            ows.setWmts("tiles", "EPSG:25832", x0, y0, 20000, false);
            server.addModule("demo", 3101, "Luftbild", false, 0);
            server.addStructure(3101, 3102, 3, 9, "c0ffee-3102");
            WMTSStyleModel style = new WMTSStyleModel();
            style.setServerURL(ows.wmtsUrl());
            style.setVersion("1.0.0");
            style.setLayerName("tiles");
            style.setTileMatrixSet("set");
            style.setFormat("image/png");
            style.setStyle("default");
            WMTSLayerModel layer = new WMTSLayerModel();
            layer.setName("Luftbild");
            SimpleStyleCollectionModel styles = new SimpleStyleCollectionModel(true);
            styles.addStyle(style);
            layer.addStyleCollection(styles);
            server.putMapFile(3101, "nord", mapFile(layer));
            File tiles = new File(context.getFilesDir(), "tiles");
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("de.garverex.bgm.basicdir", tiles.getPath()).commit();

            // the map returns the rectangle the user drew (minX, minY, maxX, maxY)
            ModulesActivity activity = importSelection("Luftbild", 1);
            // await repeats the lookup until the map activity has been started for result.
            Intent map = await(() -> {
                org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
                return started == null ? null : started.intent;
            });
            // The rectangle is a 500 m square, 100 to 600 m east of x0 and 100 to 600 m south of
            // y0.
            shadowOf(activity).receiveResult(map, Activity.RESULT_OK, new Intent()
                    .putExtra("de.garverex.map.importrectangle", new double[] {x0 + 100, y0 - 600, x0 + 600, y0 - 100}));
            SyncStatusManager.SyncStatus status = runStartedService(3101);

            assertEquals(status.getText(), Status.FINISHED, status.getStatus());
            // matrix 0 (tile span 1433.6 m) and 1 (716.8 m): one tile each, matrix 2 (358.4 m): 2 x 2
            File cache = WmtsTileCache.getCacheDir(context, 3101, true);
            // Taking (x0, y0) as the matrices' top-left corner, as WMTS does: on matrix 2, column
            // indices run from floor(100/358.4)=0 to floor(600/358.4)=1, and the rows do the same,
            // giving 4 tiles; 1 + 1 + 4 = 6.
            assertEquals(6, FileUtils.listFiles(cache, new String[] {"png"}, true).size());
            assertEquals(1, FileUtils.listFiles(cache, new org.apache.commons.io.filefilter.NameFileFilter("regions.wkt"),
                    org.apache.commons.io.filefilter.TrueFileFilter.INSTANCE).size());
            // JTS Envelope takes (x1, x2, y1, y2), so the values are reordered from the (minX,
            // minY, maxX, maxY) array sent in the result.
            assertEquals(new Envelope(x0 + 100, x0 + 600, y0 - 600, y0 - 100), ImportEnvelopeStore.getImportEnvelope(context));
        } finally {
            // The OWS server is stopped in finally, so a failed assertion does not leave it
            // running.
            ows.stop();
        }
    }
}
