/*
 * Runs the survey sync of module MODULE through SyncManagerService against the WebGisTest server,
 * the same way the survey screen starts it. The @Before adds the survey tables and drops the
 * SyncStatusManager instance. runSurveySync builds an ACTION_SYNC_MODULE intent for an import
 * (with a project id) or an upload, starts the service, waits until it stops itself and returns
 * the module's status. The tests check the local result through SurveyManager, the server side
 * through MobileFeatureAccess counts and server.calls(), and the cancel, missing-parent, rollback
 * and photo-answer paths. Between runs, setInstance(null) makes the next run create a new manager
 * instead of seeing the last run's status.
 */
package de.garverex.android.map.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import app.feature2.ExchangeClient;
import app.feature2.FeatureProvider;
import app.feature2.FeatureRequest;
import app.feature2.MobileFeatureAccess;
import app.survey.SurveyConfig;
import app.survey.SurveyManager;
import app.task2.DefaultCanceler;
import app.util.ExchangePrefs;
import app.util.PhotoCache;

import de.garverex.android.module.Module;
import de.garverex.android.util.SyncStatusManager;
import de.garverex.android.util.SyncStatusManager.Status;
import de.garverex.android.util.SyncStatusManager.SyncType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import stubs.webgis.WebGisTest;

/** The survey sync (module 1038) run by SyncManagerService as the survey data-management screen starts it. */
public class SurveySyncServiceTest extends WebGisTest {

    /** The project table on the stand-in (again: the projects deleted on the server). */
    private void projectTable() {
        // A second call adds the table again with no rows, which is how missingParentSkipsChildren
        // removes the project from the server.
        server.addTable(MODULE, STRUCT, "so_vm_projekt_tbd", "gid", "value", String.class, "id_status", Integer.class);
    }

    @Before
    public void surveyTables() {
        projectTable();
        // notNull("code") makes the server refuse a point without a code, which
        // refusedPointRollsBackTheProjectUpload relies on.
        server.addTable(MODULE, STRUCT, "so_vm_punkte", "gid", "id_vm_projekt", Integer.class, "nummer", String.class,
                "code", String.class, "geom", Geometry.class, "hoehe", Double.class, "hochwert", Double.class,
                "rechtswert", Double.class, "lage_genauigkeit_gps", Double.class, "hoehen_genauigkeit_gps", Double.class,
                "id_vm_ursprung", Integer.class, "id_hoehensystem", Integer.class, "bemerkung", String.class,
                "date_created", Date.class, "user_created", String.class).notNull("code");
        server.addTable(MODULE, STRUCT, "so_vm_punkte_foto", "gid", "filename", String.class, "fid_vmpunkt", Integer.class,
                "bezeichnung", String.class, "bemerkung", String.class, "filedate", Date.class, "user_created", String.class);
        server.addTable(MODULE, STRUCT, "so_vm_code_tbd", "gid", "active", Byte.class, "external_id", Integer.class,
                "short_value", String.class, "value", String.class, "id_vm_symbol", Integer.class);
        server.addTable(MODULE, STRUCT, "so_vm_symbol_tbd", "gid", "short_value", String.class);
        server.addTable(MODULE, STRUCT, "so_vm_kat_tbd", "gid", "short_value", String.class, "value", String.class);
        server.addTable(MODULE, STRUCT, "so_vm_hoehensystem_tbd", "gid", "value", String.class, "active", Byte.class);
        // Clearing the instance here means no status carries over from an earlier test.
        SyncStatusManager.setInstance(null);
    }

    private static Module surveyModule() {
        // The Module is built from a plain map holding only the module key and name; the same
        // module goes into the intent and into the submitted pending status.
        java.util.Map<String, Object> info = new java.util.HashMap<>();
        info.put("mod_key", MODULE);
        info.put("mod_name", "Vermessung");
        return new Module(info);
    }

    private SyncStatusManager.SyncStatus runSurveySync(boolean isImport, String projectId) throws InterruptedException {
        Intent i = new Intent(context, SyncManagerService.class);
        i.setAction(SyncManagerService.ACTION_SYNC_MODULE);
        i.putParcelableArrayListExtra("selectedMobileModules", new ArrayList<>(Collections.singletonList(surveyModule())));
        i.putExtra(SyncManagerService.EXTRA_TYPE, SyncType.SYNC);
        // The app_id map.0 matches the one FeatureProvider is opened with in
        // missingParentSkipsChildren.
        i.putExtra("app_id", "map.0");
        i.putExtra("server_version_ok", true);
        // Both flags follow isImport, and project_id is null on upload runs.
        i.putExtra("is_import", isImport);
        i.putExtra("force_import", isImport);
        i.putExtra("project_id", projectId);
        SyncManagerService service = Robolectric.buildService(SyncManagerService.class, i).create().startCommand(0, 1).get();
        SyncStatusManager manager = SyncStatusManager.Companion.obtain(context);
        // the service stops itself once its queue of sync modules is done
        long end = System.currentTimeMillis() + 60000;
        // The wait is capped at 60 s, and the status is returned even after a timeout, so a hang
        // shows up as a wrong status.
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        return manager.getSyncStatus(MODULE);
    }

    @Test
    public void importsServerProject() throws Exception {
        // insert returns the new row's id. Two projects are created, but the point goes only into
        // the first, the one that is imported.
        int project = server.insert(MODULE, STRUCT, "so_vm_projekt_tbd", "Baufeld Nord", 1);
        server.insert(MODULE, STRUCT, "so_vm_projekt_tbd", "Baufeld Sued", 1);
        serverPoint(project);

        SyncStatusManager.SyncStatus status = runSurveySync(true, String.valueOf(project));

        assertEquals(status.getText(), Status.FINISHED, status.getStatus());
        // The selected-project preference holds the imported project's id, with -1 as the read
        // default so that a missing entry fails the assertion.
        assertEquals(project, PreferenceManager.getDefaultSharedPreferences(context).getInt("de.garverex.pref.survey.selected_project", -1));
        assertEquals("Baufeld Nord", new SurveyManager().getCurrentProjectName(context));
        assertEquals(1, new SurveyManager().countPoints(context));
    }

    @Test
    public void importsOnlyTheProjectsPoints() throws Exception {
        serverPoint(server.insert(MODULE, STRUCT, "so_vm_projekt_tbd", "Baufeld Nord", 1));
        // The point belongs to Nord while Sued is imported, so zero local points shows that the
        // import filters by project.
        int project = server.insert(MODULE, STRUCT, "so_vm_projekt_tbd", "Baufeld Sued", 1);

        assertEquals(Status.FINISHED, runSurveySync(true, String.valueOf(project)).getStatus());
        assertEquals(0, new SurveyManager().countPoints(context));
    }

    @Test
    public void uploadsLocalProjectAndReimports() throws Exception {
        int project = server.insert(MODULE, STRUCT, "so_vm_projekt_tbd", "Baufeld Nord", 1);
        assertEquals(Status.FINISHED, runSurveySync(true, String.valueOf(project)).getStatus());
        // Dropping the instance after the import gives the upload run a new status and not the
        // finished one.
        SyncStatusManager.setInstance(null);
        GeometryFactory geometries = new GeometryFactory();
        SurveyManager survey = new SurveyManager();
        // Both points are created locally with code GS and the sync flag false, so they count as
        // unsynced.
        survey.insertSurveyPoint(context, geometries.createPoint(new Coordinate(566800, 5933500)), "GS", null, null, null, null, null, false);
        survey.insertSurveyPoint(context, geometries.createPoint(new Coordinate(566810, 5933510)), "GS", null, null, null, null, null, false);
        assertTrue(survey.hasUnsyncedPoints(context));

        SyncStatusManager.SyncStatus status = runSurveySync(false, null);

        assertEquals(status.getText(), Status.FINISHED, status.getStatus());
        FeatureRequest points = new FeatureRequest();
        points.setModuleKey(MODULE);
        points.setStructureKey(STRUCT);
        points.setTypeName("so_vm_punkte");
        // The server count is filtered by the project id, so the two points must have been sent
        // under that project.
        points.setFilter("id_vm_projekt = " + project);
        assertEquals(2, new MobileFeatureAccess().getFeatureCount(login(), points));
        // After the upload, the local count is still 2 and nothing is left unsynced; per the photo
        // test's note, that state comes from the re-import that follows the upload.
        assertEquals(2, survey.countPoints(context));
        assertFalse(survey.hasUnsyncedPoints(context));
    }

    /**
     * The user cancels while the import loads the photo table (the third of db.xml): the projects
     * and points it had written are removed and no project is selected.
     */
    @Test
    public void cancelledImportRemovesPartialData() throws Exception {
        int project = server.insert(MODULE, STRUCT, "so_vm_projekt_tbd", "Baufeld Nord", 1);
        serverPoint(project);
        // the service keeps a status that is already pending (SyncStatusManager.submit), with this token
        SyncStatusManager manager = SyncStatusManager.Companion.obtain(context);
        // The status is submitted as PENDING before the service starts, so the canceler set on it
        // is the one the service checks.
        manager.submit(surveyModule(), SyncType.SYNC, Status.PENDING, null, Collections.emptyList());
        SyncStatusManager.SyncStatus pending = manager.getSyncStatus(MODULE);
        pending.setCanceler(new DefaultCanceler() {
            @Override
            public boolean isCancelled() {
                // The canceler cancels itself the first time it is asked while the progress stands
                // at 3, so the import is stopped during that step and not before.
                if (pending.getProgressCurrent() == 3) {
                    cancel();
                }
                return super.isCancelled();
            }
        });

        runSurveySync(true, String.valueOf(project));

        assertEquals(0, new SurveyManager().countPoints(context));
        // The selected-project key must be absent from the preferences, not merely set to some
        // other value.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("de.garverex.pref.survey.selected_project"));
    }

    /**
     * The export of a changed project that is gone from the server (deleted there after the sync
     * checked the project list, which else sends it anew): its update answers "not found", so its
     * new point is not sent.
     */
    @Test
    public void missingParentSkipsChildren() throws Exception {
        int project = server.insert(MODULE, STRUCT, "so_vm_projekt_tbd", "Baufeld Nord", 1);
        assertEquals(Status.FINISHED, runSurveySync(true, String.valueOf(project)).getStatus());
        // With a null filter, every local project row gets the new value, so the project counts as
        // changed for the export.
        new FeatureProvider("map.0", "1038_1018", false).updateFeatures(context, "so_vm_projekt_tbd",
                new java.util.HashMap<>(java.util.Map.of("value", "Baufeld Nord 2")), null);
        SurveyManager survey = new SurveyManager();
        survey.insertSurveyPoint(context, new GeometryFactory().createPoint(new Coordinate(566800, 5933500)), "GS", null, null, null, null, null, false);
        projectTable();

        // exportData is called directly, without the service; it returns true even though the
        // update was answered "not found".
        assertTrue(new app.survey2.SurveyExportSetup(survey).exportData(context, false));

        FeatureRequest points = new FeatureRequest();
        points.setModuleKey(MODULE);
        points.setStructureKey(STRUCT);
        points.setTypeName("so_vm_punkte");
        assertEquals(0, new MobileFeatureAccess().getFeatureCount(login(), points));
        // write_mobile_features was called, yet no point reached the server, which shows that the
        // point was held back after its parent failed.
        assertTrue(server.calls().contains("mobile_feature.write_mobile_features"));
    }

    @Test
    public void refusedPointRollsBackTheProjectUpload() throws Exception {
        int project = server.insert(MODULE, STRUCT, "so_vm_projekt_tbd", "Baufeld Nord", 1);
        assertEquals(Status.FINISHED, runSurveySync(true, String.valueOf(project)).getStatus());
        SyncStatusManager.setInstance(null);
        GeometryFactory geometries = new GeometryFactory();
        SurveyManager survey = new SurveyManager();
        survey.insertSurveyPoint(context, geometries.createPoint(new Coordinate(566800, 5933500)), "GS", null, null, null, null, null, false);
        // the server refuses a point without code ("constraint error")
        survey.insertSurveyPoint(context, geometries.createPoint(new Coordinate(566810, 5933510)), null, null, null, null, null, null, false);

        SyncStatusManager.SyncStatus status = runSurveySync(false, null);

        assertEquals(Status.ERROR, status.getStatus());
        FeatureRequest points = new FeatureRequest();
        points.setModuleKey(MODULE);
        points.setStructureKey(STRUCT);
        points.setTypeName("so_vm_punkte");
        // Zero points on the server means the first, valid point was rolled back as well, while
        // both points stay local and unsynced.
        assertEquals(0, new MobileFeatureAccess().getFeatureCount(login(), points));
        assertEquals(2, survey.countPoints(context));
        assertTrue(survey.hasUnsyncedPoints(context));
    }

    /**
     * The photo upload of ExportTask (write_mobile_file) as the next upload meets photos an earlier,
     * interrupted upload left in the export folder: 2 (no permission) and 1 (quota) stop the
     * upload and keep the files, 0 sends the file, 3 (no such photo row on the server) moves it to
     * the export-error folder and flags the error. (The run's status is that of the re-import that
     * follows the upload.)
     */
    @Test
    public void photoUploadFollowsServerAnswers() throws Exception {
        int project = server.insert(MODULE, STRUCT, "so_vm_projekt_tbd", "Baufeld Nord", 1);
        int point = serverPoint(project);
        // The photo row points at the server point, and its filename is left null.
        int photo = server.insert(MODULE, STRUCT, "so_vm_punkte_foto", null, point, "Schacht", null, null, "demo");
        // nothing in the app sets the flag that brings the photo table along with the import (and
        // with it the photo entity of the export)
        SurveyManager.loaded = true;
        try {
            assertEquals(Status.FINISHED, runSurveySync(true, String.valueOf(project)).getStatus());
        } finally {
            // The flag is reset in finally so that later tests import without the photo table.
            SurveyManager.loaded = false;
        }
        SurveyConfig config = SurveyConfig.getInstance();
        File export = new File(PhotoCache.getPhotoDir(context, config.getExportPath(), config.getCacheKey()), "vm_punkte_foto");
        File known = new File(export, "so_vm_punkte_foto-filename-" + photo + ".jpg");
        // The unknown file is named with id photo + 1, which no photo row has.
        File unknown = new File(export, "so_vm_punkte_foto-filename-" + (photo + 1) + ".jpg");
        FileUtils.writeByteArrayToFile(known, new byte[100]);
        FileUtils.writeByteArrayToFile(unknown, new byte[100]);
        ExchangeClient client = new ExchangeClient(login(), MODULE, STRUCT, "1");

        // the user's right on the module became read-only
        server.addModule("demo", MODULE, "Kataster", true, 1 << 20);
        SyncStatusManager.setInstance(null);
        runSurveySync(false, null);
        assertTrue(server.calls().contains("mobile_feature.write_mobile_file"));
        // With the read-only answer, both files stay in the export folder and the server holds no
        // file checksums.
        assertTrue(known.exists() && unknown.exists());
        assertTrue(client.getFileChecksums("so_vm_punkte_foto", "filename", "vm_punkte_foto", null, null).isEmpty());

        // Write rights come back with the same quota, so the known file is sent and the unknown
        // one is answered as missing.
        server.addModule("demo", MODULE, "Kataster", false, 1 << 20);
        SyncStatusManager.setInstance(null);
        runSurveySync(false, null);
        assertFalse(known.exists() || unknown.exists());
        assertTrue(client.getFileChecksums("so_vm_punkte_foto", "filename", "vm_punkte_foto", null, null).containsKey(known.getName()));
        File error = new File(PhotoCache.getPhotoDir(context, config.getExportErrorPath(), config.getCacheKey()), "vm_punkte_foto");
        assertTrue(new File(error, unknown.getName()).exists());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(ExchangePrefs.getExportError(context, config.getSurveyKey(), config.getCacheKey()), false));

        // the module's file quota is used up
        server.putFile(MODULE, STRUCT, "archiv", "plan.pdf", new byte[1 << 20]);
        FileUtils.writeByteArrayToFile(known, new byte[100]);
        // The calls are counted before the run so that the run's own write_mobile_file calls can
        // be isolated.
        int sent = java.util.Collections.frequency(server.calls(), "mobile_feature.write_mobile_file");
        SyncStatusManager.setInstance(null);
        runSurveySync(false, null);
        // Exactly one more call shows that the upload stops at the first quota answer and keeps
        // the file.
        assertEquals(sent + 1, java.util.Collections.frequency(server.calls(), "mobile_feature.write_mobile_file"));
        assertTrue(known.exists());
    }

    /** Point "1" (code GS) of the project on the server; returns its id. */
    private int serverPoint(int project) {
        // The values follow the table's column order after gid: hochwert 5933500.0 and rechtswert
        // 566800.0 repeat the point's y and x, and the date is new Date(0).
        return server.insert(MODULE, STRUCT, "so_vm_punkte", project, "1", "GS", new GeometryFactory().createPoint(new Coordinate(566800, 5933500)),
                12.5, 5933500.0, 566800.0, 0.02, 0.03, 1, 1, null, new Date(0), "demo");
    }
}
