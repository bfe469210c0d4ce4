/*
 * Seeds the test server with geonote module 1174 and its lookup tables, and creates the local
 * geonote schema. Each test then starts SyncManagerService with a sync-module intent and polls it
 * to completion under Robolectric. Three paths are covered: server notes are downloaded and an
 * import time is recorded; a locally saved note is uploaded, leaves the pending changes and
 * survives the next download; a refused photo insert keeps its note pending. The status manager is
 * reset before each test so earlier statuses do not carry over.
 */
package de.garverex.android.map.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import app.feature2.FeatureRequest;
import app.feature2.MobileFeatureAccess;
import app.obrovex.ObrovexStore;
import app.util.FileNames;

import de.garverex.android.exchange.ExchangeImporter;

import de.garverex.android.module.Module;
import de.garverex.android.util.SyncStatusManager;
import de.garverex.android.util.SyncStatusManager.Status;
import de.garverex.android.util.SyncStatusManager.SyncType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.webgis.Demo;
import stubs.webgis.WebGisTest;

/** The geonote sync (module 1174) run by SyncManagerService as the geonote data-management screen starts it. */
public class GeonoteSyncServiceTest extends WebGisTest {

    @Before
    public void geonoteTables() throws Exception {
        server.addModule("demo", 1174, "Geonotizen", false, 1 << 20);
        server.addStructure(1174, 1018, 1, 7, "c0ffee-1174");
        Demo.geonoteTables(server);
        // insert returns the new row's key, which the next insert takes as its last value to link
        // the two tables.
        int farbe = server.insert(1174, 1018, "so_gn_farbe_tbd", 0xffff0000);
        server.insert(1174, 1018, "so_gn_aufgabenart_tbd", "Kontrolle", (byte) 1, farbe);
        // Resets the shared status manager so the status read at the end of run comes from this
        // test.
        SyncStatusManager.setInstance(null);
        // the geonote data-management screen sets up the local geonote tables before it offers the sync
        ObrovexStore.createSchema(context, false, "map.0", login());
    }

    /**
     * Builds the intent as the data-management screen does: one selected module 1174, type SYNC,
     * app id map.0, and a filter that downloads only notes with chk_archiv = 0.
     */
    private SyncStatusManager.SyncStatus runGeonoteSync() throws InterruptedException {
        Map<String, Object> info = new HashMap<>();
        info.put("mod_key", 1174);
        info.put("mod_name", "Geonotizen");
        Intent i = new Intent(context, SyncManagerService.class);
        i.setAction(SyncManagerService.ACTION_SYNC_MODULE);
        i.putParcelableArrayListExtra("selectedMobileModules", new ArrayList<>(Collections.singletonList(new Module(info))));
        i.putExtra(SyncManagerService.EXTRA_TYPE, SyncType.SYNC);
        i.putExtra("appId", "map.0");
        i.putExtra("filter_for_loading_geonotes", "chk_archiv = 0");
        return run(context, i);
    }

    /** Runs the started sync service to its end; the geonote module's sync status. */
    public static SyncStatusManager.SyncStatus run(android.content.Context context, Intent i) throws InterruptedException {
        SyncManagerService service = Robolectric.buildService(SyncManagerService.class, i).create().startCommand(0, 1).get();
        // Polls for up to 60 s of wall time, idling the main looper every 50 ms, until the service
        // stops itself. On timeout the status is still returned, and the callers' assertions
        // decide.
        long end = System.currentTimeMillis() + 60000;
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // A last idle delivers anything posted just before the stop.
        ShadowLooper.idleMainLooper();
        // Always reads the status of module 1174, whatever module the intent named.
        return SyncStatusManager.Companion.obtain(context).getSyncStatus(1174);
    }

    @Test
    public void downloadsServerGeonotes() throws Exception {
        server.insert(1174, 1018, "so_gn_geonotiz", new Date(0), "Zaun defekt", new GeometryFactory().createPoint(new Coordinate(566800, 5933500)),
                "Zaun am Weg", null, 1, (byte) 1, (byte) 0, null, null, null, "demo", "demo", null, null, (byte) 0);

        // One server note is present, so exactly one note should reach the device.
        SyncStatusManager.SyncStatus status = runGeonoteSync();

        // The status text is the assertion message, so a failed sync reports its reason.
        assertEquals(status.getText(), Status.FINISHED, status.getStatus());
        assertEquals(1L, new ObrovexStore().countGeonotes(context));
        // An import time recorded for obrovex and 1174_1018 shows the download got through its
        // import step.
        assertTrue(ExchangeImporter.getLastImportTime(context, "obrovex", "1174_1018") != null);
    }

    @Test
    public void uploadsLocalGeonote() throws Exception {
        // a note as the geonote screen saves it
        Map<String, Object> note = new HashMap<>();
        note.put("bezeichnung", "Schacht offen");
        note.put("date_created", new Date(0));
        note.put("chk_freigegeben", (byte) 1);
        note.put("chk_erledigt", (byte) 0);
        note.put("geom", new GeometryFactory().createPoint(new Coordinate(566810, 5933510)));
        // Saved only on the device, the note counts as pending until a sync sends it.
        new ObrovexStore().insertObrovex(context, "map.0", note);

        SyncStatusManager.SyncStatus status = runGeonoteSync();

        assertEquals(status.getText(), Status.FINISHED, status.getStatus());
        FeatureRequest notes = new FeatureRequest();
        notes.setModuleKey(1174);
        notes.setStructureKey(1018);
        notes.setTypeName("so_gn_geonotiz");
        notes.setFilter("bezeichnung = 'Schacht offen'");
        // The server is queried through the feature access with the test login, filtering on the
        // note's name.
        assertEquals(1, new MobileFeatureAccess().getFeatureCount(login(), notes));
        // sent and taken off the device's pending changes
        assertEquals(0L, new ObrovexStore().countUnsynced(context));

        // the server stored the note with chk_archiv 0, so the next sync's download ("chk_archiv = 0") keeps it on the device
        assertEquals(Status.FINISHED, runGeonoteSync().getStatus());
        assertEquals(1L, new ObrovexStore().countGeonotes(context));
    }

    @Test
    public void refusedPhotoInsertKeepsGeonoteUnsynced() throws Exception {
        // the server requires a file name, the new photo row has none
        server.addTable(1174, 1018, "so_gn_foto", "gid", "fid_geonotiz", Integer.class, "filename", String.class).notNull("filename");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The photo is inserted with external storage mounted and the geonotes pictures folder
        // present.
        FileNames.getPicturesDir(context, "geonotes").mkdirs();
        Map<String, Object> note = new HashMap<>();
        note.put("bezeichnung", "Schacht offen");
        note.put("date_created", new Date(0));
        note.put("geom", new GeometryFactory().createPoint(new Coordinate(566810, 5933510)));
        ObrovexStore store = new ObrovexStore();
        // The key returned by insertObrovex ties the photo to that note.
        store.insertFoto(context, "map.0", store.insertObrovex(context, "map.0", note));

        // The sync's status is not checked, only that the note is still pending afterwards.
        runGeonoteSync();

        // the refused photo rolls the note back: it stays on the device's pending changes
        assertEquals(1L, store.countUnsynced(context));
    }
}
