/*
 * Synchronizes locally stored geonote features with a server in two phases driven by runImport.
 * First, uploadChanges sends each locally changed obrovex, together with its photo deletes, new
 * photos and voice file, in its own server transaction. If no upload error came back,
 * importGeonotes reads colors, task types, geonotes and photos from the server into ObrovexStore.
 * It then reconciles the local voice and photo directories against the file names the store lists,
 * downloading missing or changed files and deleting unreferenced ones. Progress and errors go to
 * the SyncStatusManager under one fixed key, and a shared CancelToken is checked between steps.
 * Server answers to uploads are read through toResult, which yields a success flag or a failure.
 */
package app.obrovex.sync;

import de.garverex.android.map.R;

import app.renbenor.TextUtils2;

import app.feature2.ExchangeClient;
import app.feature2.FeatureRequest;

import app.util.AppVersions;
import app.util.ConnectionManager;
import app.util.FileNames;
import app.util.PhotoCache;
import app.util.UploadResults;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.render.ObrovexLayer;

import app.feature.FeatureIterator;
import app.feature.MutableFeature;
import app.obrovex.ObrovexStore;
import app.net.status.SessionClient;

import de.garverex.android.exchange.ExchangeImporter;
import de.garverex.android.exchange.ExchangeHelper;
import de.garverex.android.exchange.export.ConnectionInfo;
import de.garverex.android.feature.Feature;
import de.garverex.android.map.ui.ObrovexDatamanagementActivity;
import de.garverex.android.map.ui.StartActivity;
import de.garverex.android.util.SyncStatusManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

import app.task2.CancelToken;
import app.sql.SqlFilters;
import logging.Logger;
import org.tinylog.Level;
import app.dataimport.ImportException;

/** Exchanges geonotes with the server: uploads local changes (insert, update, delete) of geonotes and photos,
 * then imports the geonotes, photos and voice files of the server.
 */
public final class ObrovexImporter {

    /**
     * Used for string resources, data directories, preferences and every ObrovexStore call.
     */
    private final Context context;
    /**
     * Receives all progress and error reports, always under the key parsed from "1174", through
     * reportProgress and logError.
     */
    private final SyncStatusManager syncStatusManager;
    /**
     * Passed unchanged to every ObrovexStore call so the store works on this app's local tables.
     */
    private final String appId;
    /**
     * Applied to the geonote query in importGeonotes only when its archive flag is true; otherwise
     * the query gets a null filter.
     */
    private final String obrovexFilter;

    /**
     * Only stores its arguments; no server or database work happens until runImport is called.
     */
    public ObrovexImporter
    (Context ctx, SyncStatusManager syncStatusManager, String appId, String filterForLoadingGeonotes) {
        this.context = ctx;
        this.syncStatusManager = syncStatusManager;
        this.appId = appId;
        this.obrovexFilter = filterForLoadingGeonotes;

    }

    /** Clears the task type of geonotes whose task type id is not contained in the given ids */
    private void filterTaskTypes(List<? extends Feature> geonotes, CancelToken cancelToken, Set<Integer> ids) {
        // A null or empty id set returns at once, so every task type is kept instead of all of
        // them being cleared.
        if (ids == null || ids.isEmpty())
            return;
        for (Feature obrovex : geonotes) {
            // Cancelling stops the pass part way: features already visited keep their change and
            // later ones stay untouched.
            if (cancelToken != null && cancelToken.isCancelled()) {
                break;
            }
            // The attribute must hold an Integer or null, otherwise the cast throws. With ids {1,
            // 3}, a value of 2 is set to null, 3 is kept and null stays null.
            Integer taskTypeId = (Integer) obrovex.getAttribute("id_aufgabenart");
            if (taskTypeId != null && !ids.contains(taskTypeId)) {
                obrovex.setAttribute("id_aufgabenart", null);
            }
        }
    }

    // helper for Id/ExtId handling on delete and update
    private Feature copyFeatureWithId(Feature obrovex, int newId) {
        // Builds a new MutableFeature of the same feature type whose ID is the given number, so
        // the server receives its own key. For example, local ID "12" with newId 305 gives a copy
        // with ID "305".
        Feature updateFeature = new MutableFeature(String.valueOf(newId), obrovex.getFeatureType());
        int p = 0;
        int size = obrovex.getFeatureType().getAttributeCount();
        // Copies the attributes by index from 0 to count minus 1, so the copy carries the same
        // values as the source in the same positions.
        while (p < size) {
            updateFeature.setAttribute(p, obrovex.getAttribute(p));
            p++;
        }
        return updateFeature;
    }

    /**
     * Only the values of the map are shown; the keys are not part of the message.
     */
    private String buildConflictMessage(Map<String, String> failedUploads) {
        // Returns a fixed text for null or empty input instead of the German conflict message.
        if (failedUploads == null || failedUploads.isEmpty())
            return "no conflicts";
        Collection<String> notes = failedUploads.values();

        StringBuilder stringBuilder = new StringBuilder("Kein Update erfolgt für:\n\n");
        int count = notes.size();
        int i = 0;
        for (String note : notes) {
            i++;
            stringBuilder.append(note);
            // A blank-line separator goes only between entries, so three notes get two separators
            // and no trailing one before the closing text.
            if (i < count) {
                stringBuilder.append("\n\n");
            }
        }
        // The closing sentence is appended once after all notes, separated by one more blank line.
        stringBuilder.
                append("\n\n")
                .append("Diese Daten wurden lokal nicht gelöscht. Es wurden keine Geonotizen vom Server auf das Gerät importiert.");
        return stringBuilder.toString();
    }

    /**
     * Sends a single delete request inside the caller's transaction; the ID map returned by
     * uploadFeatures is not examined here.
     */
    private void deleteObrovex(Feature obrovex, int transactionId, ExchangeClient exchangeClient, String appVersion) {
        // A obrovex without _extid was never stored on the server, so nothing is sent and only a
        // warning is logged.
        Integer extId = (Integer) obrovex.getAttribute("_extid");
        if (extId != null) {
            List<Feature> geonotes = new ArrayList<>();
            // create id copy feature only if they have different ids
            Feature updateFeature = !Integer.valueOf(obrovex.getID()).equals(extId)
                    ? copyFeatureWithId(obrovex, extId)
                    : obrovex;
            geonotes.add(updateFeature);
            // The list holds exactly one feature, either the obrovex itself or its copy under the
            // external id.
            exchangeClient.uploadFeatures(
                    transactionId, geonotes, ExchangeHelper.FEATURE_DELETE,
                    ObrovexDatamanagementActivity.Companion.getExchangeSource(),
                    appVersion, null);
        } else {
            Logger.log(Level.WARN, "deleted obrovex " + obrovex.getID() + " with delete stamp missing external id");
        }
    }

    /**
     * Reports the cancel message and then removes every local photo and obrovex for this app, not
     * only the ones just imported. Photos are removed before geonotes.
     */
    private void abortImport(ObrovexStore store) {
        String msg = context.getString(R.string.msg_import_canceled);
        reportProgress(msg, -1, -1);
        // delete all local photos and geonotes
        store.deleteAllFotos(context, appId);
        store.deleteAllGeonotes(context, appId);

    }

    /**
     * Collects only photos whose modification type is delete. A null list or a list without
     * deletes sends nothing.
     */
    private void deletePhotos(List<? extends Feature> photos, int transactionId, ExchangeClient exchangeClient, String appVersion) {
        List<Feature> deleteFotos = new ArrayList<>();
        if (photos != null) {
            for (Feature photo : photos) {
                int mode = ExchangeHelper.getFeatureModificationType(photo);
                // The constant is boxed, so it is checked for null before the unboxing comparison;
                // if it were null, every photo would be skipped.
                Integer DELETE = ExchangeHelper.FEATURE_DELETE;
                if (DELETE == null || mode != DELETE)
                    continue;
                // The cast requires _extid to be an Integer or null; a photo without it was never
                // sent to the server and is only logged.
                Integer photoExtId = (Integer) photo.getAttribute("_extid");
                if (photoExtId != null) {
                    // create id copy feature only if they have different ids
                    Feature updateFeature = !Integer.valueOf(photo.getID()).equals(photoExtId)
                            ? copyFeatureWithId(photo, photoExtId)
                            : photo;
                    deleteFotos.add(updateFeature);
                } else {
                    Logger.log(Level.WARN, "deleted photo " + photo.getID() + " with delete stamp missing external id");
                }
            }
        }
        // Every deleted photo of the obrovex goes in one request, inside the caller's transaction.
        // When there are none, the server is not called.
        if (deleteFotos.size() > 0) {
            exchangeClient.uploadFeatures(
                    transactionId, deleteFotos, ExchangeHelper.FEATURE_DELETE,
                    ObrovexDatamanagementActivity.Companion.getExchangeSource(),
                    appVersion, null);
        }
    }

    /**
     * Sets the error status under the same key that reportProgress uses, so errors and progress
     * show up in one place.
     */
    private void logError(String msg) {
        syncStatusManager.changeStatus(Integer.parseInt("1174"),
                SyncStatusManager.Status.ERROR, msg);
    }

    /**
     * Runs only after uploads in runImport and downloads server data into the local store.
     * Failed-upload keys stop it early, and otherwise it replaces local colors, task types,
     * geonotes and photos. Any exception inside the server transaction is rethrown as
     * ImportException.
     */
    private void importGeonotes(ExchangeClient exchangeClient,
                                Map<String, String> failedUploads,
                                Map<String, Long> audioFileNameToChecksum,
                                boolean archiveEnabled, CancelToken cancelToken) throws Exception {
        // This first cancel check only reports, because no local data has changed yet.
        if (cancelToken != null && cancelToken.isCancelled()) {
            String msg = context.getString(R.string.msg_import_canceled);
            reportProgress(msg, -1, -1);
            return;  //exit import
        }
        // The store rows for the failed-upload keys are deleted before the emptiness check. Those
        // deletions happen even when the method then returns without importing.
        ObrovexStore store = new ObrovexStore();
        // delete the local photos and geonotes of the failed uploads
        store.deleteFotosByKeys(failedUploads, context, appId);
        store.deleteGeonotesByKeys(failedUploads, context, appId);
        // Any failed upload entry stops the import here, before task types, colors or caches are
        // cleared.
        if (!failedUploads.isEmpty()) {
            // don't do anything in this case
            return;
        }
        // clear task types and colors
        store.clearTaskTypes(context, appId);
        // Local colors and task types are emptied, and store caches dropped, before the server
        // copies are read in the transaction below.
        store.clearColors(context, appId);
        ObrovexStore.clearCaches();
        if (cancelToken != null && cancelToken.isCancelled()) {
            String msg = context.getString(R.string.msg_import_canceled);
            reportProgress(msg, -1, -1);
            return;  //exit import
        }
        ExchangeHelper exchangeHelper = new ExchangeHelper();
        // Stays null if addTransaction throws, so the catch block then skips its commit.
        Integer transactionId = null;
        try {
            transactionId = exchangeClient.addTransaction();

            // The boolean is kept only to decide later whether executeProcess(2, 2) runs after a
            // successful commit.
            boolean mustRolledBackOnServer = !exchangeClient.executeProcess(1, 2, null);

            // sync task types and colors
            FeatureIterator colors = exchangeClient.readFeatures
                    (exchangeClient.getSchema(), store.colorQuery(), cancelToken);
            // Colors and then task types are synced before the geonotes, inside the same
            // transaction and with the same cancel token.
            store.syncColors(context, appId, colors, cancelToken);
            FeatureIterator taskTypes = exchangeClient.readFeatures
                    (exchangeClient.getSchema(), store.taskTypeQuery(), cancelToken);
            store.syncTaskTypes(context, appId, taskTypes, cancelToken);

            // Example: with the flag true the stored filter is passed to obrovexQuery; with it
            // false null is passed.
            String filter = archiveEnabled ? obrovexFilter : null;
            FeatureIterator downloadedFeatures = exchangeClient.readFeatures(exchangeClient.getSchema(), store.obrovexQuery(filter), cancelToken);
            // The returned external ids drive the photo query further down; null or empty means no
            // photos are read from the server.
            List<String> obrovexExtIds = store.importGeonotes(context, appId, downloadedFeatures, cancelToken, true);
            // This timestamp is what saveImportTime stores, and only once commitTransaction has
            // returned.
            long importTime = System.currentTimeMillis(); // time taken before the files are downloaded
            // From here on, cancelling calls abortImport, which wipes all local geonotes and
            // photos instead of leaving a partial import.
            if (cancelToken != null && cancelToken.isCancelled()) {
                abortImport(store);
                return;  //exit import
            }

            // mark voice files which do not exist locally for download
            List<String> usedAudioFiles = store.listAudioFiles(context, appId);
            // A null directory gives an empty listing below, so no voice file is queued or
            // deleted.
            File podcastsDir = FileNames.getPodcastsDir(context, "geonotes");
            if (podcastsDir != null && !podcastsDir.exists()) {
                podcastsDir.mkdirs();
            }
            String[] existingAudioFiles = podcastsDir != null ? podcastsDir.list() : new String[0];
            // A set, so a file queued as missing and again as changed is downloaded only once.
            Set<String> fileNameSet = new HashSet<>();
            int ctr = 0;
            int size = usedAudioFiles.size();
            // Every voice file referenced by a local obrovex that has no file of the same name in
            // the podcasts directory is queued for download.
            for (String usedAudioFile : usedAudioFiles) {
                // Progress counts referenced voice files, from 1 up to their total, for example 3
                // of 10.
                if (cancelToken != null && cancelToken.isCancelled()) {
                    abortImport(store);
                    return;  //exit import
                }
                ctr++;
                String statusMsg = context.getString(R.string.msg_download_podcasts, ctr, size);
                reportProgress(statusMsg, ctr, size);
                boolean found = false;
                // Plain linear search of the directory listing for each referenced name; matching
                // is by exact file name.
                for (String existingAudioFile : existingAudioFiles) {
                    if (existingAudioFile.equals(usedAudioFile)) {
                        found = true;
                        break;
                    }

                }
                if (!found && podcastsDir != null) {
                    Logger.debug("voice file " + usedAudioFile + " is marked for download (does not exist locally)");
                    fileNameSet.add(usedAudioFile);
                }
            }
            String statusMsg = context.getString(R.string.msg_clean_podcasts);
            reportProgress(statusMsg, -1, -1);
            // Server checksums are fetched only when there are local voice files and the caller
            // supplied no map; runImport passes null, so here they are fetched.
            if (existingAudioFiles.length != 0 && audioFileNameToChecksum == null) {
                audioFileNameToChecksum = exchangeClient.getFileChecksums("so_gn_geonotiz", "sprachdatei", "audiofiles", null, null);
            }
            // delete voice files which are not referenced anymore
            for (String existingAudioFile : existingAudioFiles) {
                // Each cancel check inside the file loops leads to the same full local wipe
                // through abortImport.
                if (cancelToken != null && cancelToken.isCancelled()) {
                    abortImport(store);
                    return;  //exit import
                }
                // The File is built for every listed name but is used only for deletion or the
                // checksum comparison.
                File audioFileToDelete = new File(podcastsDir, existingAudioFile);
                boolean found = false;
                for (String usedAudioFile : usedAudioFiles) {
                    if (usedAudioFile.equals(existingAudioFile)) {
                        found = true;
                        break;
                    }
                }
                // A local voice file that no obrovex references is deleted. A referenced one is
                // compared with its server CRC32 and queued again if it differs. A null server
                // checksum leaves the file as it is.
                if (!found) {
                    // The result of delete is not checked; only a debug line is written.
                    audioFileToDelete.delete();
                    Logger.debug("deleting not referenced voice file " + existingAudioFile);
                } else if (audioFileNameToChecksum != null && !audioFileNameToChecksum.isEmpty()) {
                    // check in case file is already present whether content has changed
                    for (Map.Entry<String, Long> checksum : audioFileNameToChecksum.entrySet()) {
                        // Only the first entry whose key equals the local name is used, and the
                        // loop stops after it.
                        if (existingAudioFile.equals(checksum.getKey())) {
                            Long checksumL = checksum.getValue();
                            // The Long is unboxed for the comparison with the local CRC32. For
                            // example, server 12345 against local 67890 queues the file again;
                            // equal values leave it alone.
                            if (checksumL != null && checksumL != FileUtils.checksumCRC32(audioFileToDelete)) {
                                fileNameSet.add(existingAudioFile);
                                Logger.debug("voice file " + checksum.getKey() + " is marked for download (different checksum on server)");
                            }
                            break;
                        }
                    }
                }
            }
            statusMsg = context.getString(R.string.msg_download_changed_podcasts);
            reportProgress(statusMsg, -1, -1);
            // HashSet order is unspecified, so downloads run in no fixed order.
            for (String audioFile : fileNameSet) {
                if (cancelToken != null && cancelToken.isCancelled()) {
                    abortImport(store);
                    return;  //exit import
                }
                // Names containing this text are not requested from the server; a warning is
                // logged and the loop continues.
                if (kotlin.text.StringsKt.contains(audioFile, "AtMobile", false)) {
                    Logger.log(Level.WARN, "not valid voice file name to download " + audioFile);
                    continue;
                }
                // The id passed to the server is taken from the file name by
                // PhotoCache.extractImageId, and the file lands in the podcasts directory under
                // the same name.
                File handle = exchangeClient.readFile("so_gn_geonotiz", "sprachdatei",
                        PhotoCache.extractImageId(audioFile),
                        "audiofiles", podcastsDir, audioFile);
                // A null handle is only logged at info level and does not stop the remaining
                // downloads.
                if (handle == null) {
                    Logger.info("downloading voice file " + audioFile);
                }
            }
            File picturesDir = FileNames.getPicturesDir(context, "geonotes");
            // Without a pictures directory the import stops here after tryCommit. The server
            // transaction is not committed and the import time is not saved.
            if (picturesDir == null) {
                Logger.info("no directory for photos - missing sd card?");
                try {
                    exchangeClient.tryCommit();
                } catch (Exception e) {
                    Logger.log(Level.WARN, "could not commit download geonotes: " + e.getLocalizedMessage());
                    exchangeHelper.addLatestServerLogs(exchangeClient, transactionId, Level.WARN);
                }
                return;  //exit import
            }
            // sync the photos of the imported geonotes
            if (obrovexExtIds != null && !obrovexExtIds.isEmpty()) {
                // The ids are split into blocks, and each block becomes an IN clause on
                // fid_geonotiz, so one query reads the photos of a block of geonotes.
                for (List<String> ids : SqlFilters.splitIntoBlocks(obrovexExtIds)) {
                    if (ids == null || ids.isEmpty())
                        continue;
                    String whereClause = SqlFilters.buildInClause("fid_geonotiz", ids);
                    FeatureIterator photos = exchangeClient.readFeatures(exchangeClient.getSchema(), store.fotoQuery(whereClause), cancelToken);
                    store.syncFotos(context, appId, photos, cancelToken);
                    if (cancelToken != null && cancelToken.isCancelled()) {
                        abortImport(store);
                        return;  //exit import
                    }
                }
            }
            // Read after the photo sync, so these are the file names the store holds for the
            // imported photos.
            List<String> usedPhotoFiles = store.listFotoFilenames(context, appId);
            if (!picturesDir.exists()) {
                picturesDir.mkdirs();
            }
            // The listing is taken once, before any download, so the delete pass below works on
            // this snapshot and never sees the files just downloaded.
            String[] existingPhotos = picturesDir.list();
            Set<String> photosToDownload = new HashSet<>();
            ctr = 0;
            size = usedPhotoFiles.size();
            // Same pattern as the voice files: a referenced name with no file of that name in the
            // snapshot is queued for download.
            for (String photo : usedPhotoFiles) {
                if (cancelToken != null && cancelToken.isCancelled()) {
                    abortImport(store);
                    return;  //exit import
                }
                ctr++;
                String statusMsg2 = context.getString(R.string.msg_download_photos, ctr, size);
                reportProgress(statusMsg2, ctr, size);
                boolean found = false;
                for (String existingPhoto : existingPhotos) {
                    if (existingPhoto.equals(photo)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    photosToDownload.add(photo);
                }
            }
            String statusMsg1 = context.getString(R.string.msg_clean_photos);
            reportProgress(statusMsg1, -1, -1);
            // Each queued photo is requested by id and written into the pictures directory under
            // its stored name.
            for (String photo : photosToDownload) {
                if (cancelToken != null && cancelToken.isCancelled()) {
                    abortImport(store);
                    return;  //exit import
                }
                if (kotlin.text.StringsKt.contains(photo, "AtMobile", false)) {
                    Logger.log(Level.WARN, "not valid photo file name to download " + photo);
                    continue;
                }
                File handle = exchangeClient.readFile("so_gn_foto", "filename",
                        PhotoCache.extractImageId(photo),
                        "photos", picturesDir, photo);
                if (handle == null) {
                    Logger.info("downloading photo file " + photo);
                }
            }

            statusMsg1 = context.getString(R.string.deleting_photos);
            reportProgress(statusMsg1, -1, -1);
            // Files from the snapshot that no photo row references are deleted; referenced files
            // are kept without any content check.
            for (String existingPhoto : existingPhotos) {
                if (cancelToken != null && cancelToken.isCancelled()) {
                    abortImport(store);
                    return;  //exit import
                }
                boolean found = false;
                for (String photo : usedPhotoFiles) {
                    if (photo.equals(existingPhoto)) {
                        found = true;
                        break;
                    }
                }

                File photoToDelete = new File(picturesDir, existingPhoto);
                if (!found) {
                    // Unlike the voice files, the delete result decides between a debug and a
                    // warning log line.
                    if (photoToDelete.delete()) {
                        Logger.debug("deleting not referenced photo file " + existingPhoto);
                    } else {
                        Logger.log(Level.WARN, "could not delete not referenced photo file " + existingPhoto);
                    }
                }
            }

            //"commit"
            try {
                // saveImportTime runs only when this commit returns normally; a commit exception
                // skips it.
                exchangeClient.commitTransaction(transactionId);
                saveImportTime(importTime);
                // The second process call needs the first one to have returned true, a token to be
                // present, and no cancel to have been requested.
                if (!mustRolledBackOnServer && cancelToken != null && !cancelToken.isCancelled()) {
                    exchangeClient.executeProcess(2, 2, null);
                }
            } catch (Exception e) {
                // A failed commit is logged with the latest server logs and not rethrown, so the
                // method still returns normally.
                Logger.log(Level.WARN, "could not commit download: " + e.getLocalizedMessage());
                exchangeHelper.addLatestServerLogs(exchangeClient, transactionId, Level.WARN);
            }
        } catch (Exception exception) {
            // On any failure an open transaction is committed, not rolled back, before the
            // exception is wrapped and rethrown.
            if (transactionId != null) {
                try {
                    exchangeClient.commitTransaction(transactionId);
                } catch (Exception e) {
                    Logger.log(Level.WARN, "could not commit download on error: " + e.getLocalizedMessage());
                    // we're in an exception case anyway, so just add in log messages
                    exchangeHelper.addLatestServerLogs(exchangeClient, transactionId, Level.WARN);
                }
            }
            throw new ImportException(exception);
        } finally {
            // Runs on every exit, including the early returns after abortImport, so caches are
            // cleared and tryCommit is called each time.
            ObrovexStore.clearCaches();
            // release the connection in any case
            exchangeClient.tryCommit();
        }
    }

    /**
     * The argument order differs from updateProgress, which takes total before current; callers
     * pass -1, -1 for steps without a count.
     */
    private void reportProgress(String statusMsg, int current, int total) {
        syncStatusManager.updateProgress(Integer.parseInt("1174"), statusMsg, total, current);
    }

    /**
     * Sends one new obrovex and returns the id the server assigned, as a string. It throws when
     * the answer is a failure or carries no id, or when the voice file upload reports an error.
     */
    private String insertObrovex
            (Feature obrovex, int transactionId, ObrovexStore store, ExchangeClient exchangeClient, String appVersion, int adminId)
            throws Exception {
        List<Feature> insertGeonotes = new ArrayList<>();
        insertGeonotes.add(obrovex);
        // preserve original id here
        Integer geoId = Integer.valueOf(obrovex.getID());
        // The feature goes with its local ID, so the returned map is keyed by that ID.
        Map<String, String> newExchangeIds = exchangeClient.uploadFeatures(
                transactionId, insertGeonotes, ExchangeHelper.FEATURE_INSERT,
                ObrovexDatamanagementActivity.Companion.getExchangeSource(),
                appVersion, null);
        // With isUpdate false, a "not found" answer counts as a failure too. The local ID must
        // parse as an int here, or this throws NumberFormatException.
        Throwable exception = ResultCalls.exceptionOrNull(toResult(obrovex, Integer.parseInt(obrovex.getID()),
                newExchangeIds, false));
        if (exception != null) {
            Logger.error(exception);
            throw sneakyThrow(exception);
        }

        // Looked up by the local ID key; for example, local "12" with the answer {"12": "305"}
        // returns "305".
        String newObrovexId = newExchangeIds.get(obrovex.getID());
        if (newObrovexId == null) {
            throw new Exception("Error on inserting obrovex ID: " + geoId + " Name: '" + obrovex.getString("bezeichnung")
                    + "'. Returned new id from server was null. ");
        }

        // upload voice file if exists
        String voiceFile = obrovex.getString("sprachdatei");
        // A null or blank voice file name skips the audio part, and the new id is returned
        // directly.
        if (TextUtils2.isNotBlank(voiceFile)) {
            File podcastsDir = FileNames.getPodcastsDir(context, "geonotes");
            File obrovexAudioFile = new File(podcastsDir, voiceFile);
            if (obrovexAudioFile.exists() && obrovexAudioFile.canRead()) {
                String fileNameUnderId = ObrovexStore.audioFileNameFor(newObrovexId);
                File existingFileName = new File(podcastsDir, fileNameUnderId);
                // move local file to the name under the new obrovex id for the upload
                if (obrovexAudioFile.renameTo(existingFileName)) {
                    // The store row is switched to the name under the new id before the upload.
                    // Only the first error value in the result map goes into the exception text.
                    try {
                        store.updateAudioFile(context, appId, obrovex, fileNameUnderId);
                        ConnectionInfo connectionInfo = PhotoCache.buildConnectionInfo(context, "1174_1018");
                        Map<String, String> fileNamesToError = UploadResults.uploadFile(context, exchangeClient, existingFileName, connectionInfo, "audiofiles", false);
                        if (fileNamesToError != null && !fileNamesToError.isEmpty()) {
                            String errorMsg = fileNamesToError.entrySet().iterator().next().getValue();
                            throw new Exception("Error on uploading voice file for obrovex ID: " + geoId + " Name: '" + obrovex.getString("bezeichnung")
                                    + "'. Message: '" + errorMsg + "' ");
                        }
                    } finally {
                        // Runs whether or not the upload threw, so the local file goes back to its
                        // original name on disk.
                        existingFileName.renameTo(obrovexAudioFile);
                    }
                } else {
                    // A failed rename is only logged; the obrovex still counts as inserted and its
                    // new id is returned.
                    Logger.info("renaming of given voice file after inserting obrovex " + geoId + " " + obrovex.getString("bezeichnung") + "failed: " + obrovexAudioFile);
                }
            } else {
                Logger.info("given voice file does not exist or can't be read after inserting obrovex " + geoId + " " + obrovex.getString("bezeichnung") + ": " + obrovexAudioFile);
            }
        }
        return newObrovexId;
    }

    /**
     * Reads the task type table with no cancel token and collects the feature IDs, not the
     * requested "value" attribute. Each ID must parse as an Integer or this throws.
     */
    private Set<Integer> loadTaskTypeIds(ExchangeClient exchangeClient) {
        FeatureRequest request = new FeatureRequest();
        request.setModuleKey("1174");
        request.setStructureKey("1018");
        request.setTypeName("so_gn_aufgabenart_tbd");
        request.setAttributes(new String[]{"value"});
        FeatureIterator taskTypes = exchangeClient.readFeatures
                (exchangeClient.getSchema(), request, null);
        Set<Integer> ret = new HashSet<>();
        while (taskTypes.hasNext()) {
            Feature type = taskTypes.next();
            ret.add(Integer.valueOf(type.getID()));
        }
        return ret;
    }

    /**
     * Stores the import timestamp as a long under a fixed preference key. apply writes in the
     * background and does not report failures.
     */
    private void saveImportTime(long importTime) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putLong("garverex.gndma.impt.gn", importTime);
        edit.apply();
    }

    /**@return true if update was successful, false if obrovex cannot be updated because deleted remote
     */
    private boolean updateObrovex
    (Feature obrovex, int transactionId,
     ExchangeClient exchangeClient, Map<String, Long> audioFileNameToChecksum,
     String appVersion, int adminId) throws Exception {
        // Sends one obrovex update, possibly under its external id, then uploads its voice file
        // unless the server copy matches by CRC32. It returns false only when the server reports
        // the obrovex missing.
        List<Feature> updateGeonotes = new ArrayList<>();
        Feature updateFeature = obrovex;
        Integer geoId = Integer.valueOf(obrovex.getID());
        Integer extId = (Integer) obrovex.getAttribute("_extid");
        // With a null _extid the feature is sent under its local ID; a copy is made only when the
        // two ids differ.
        if (extId != null && !geoId.equals(extId)) {
            // create id copy feature only if they have different ids
            updateFeature = copyFeatureWithId(obrovex, extId);
        }
        updateGeonotes.add(updateFeature);
        Map<String, String> newExchangeIds = exchangeClient.uploadFeatures(
                transactionId, updateGeonotes, ExchangeHelper.FEATURE_UPDATE,
                ObrovexDatamanagementActivity.Companion.getExchangeSource(),
                appVersion, null);
        // Exactly one ID entry is expected for the single obrovex sent. Anything else aborts this
        // obrovex's transaction.
        if (newExchangeIds == null || newExchangeIds.size() != 1) {
            throw new Exception("Error on updating obrovex ID: " + geoId + " Name: '" + obrovex.getString("bezeichnung")
                    + "'. Please contact support to check server logs. ");
        }

        // extId may be null here; it is used only in the "not found" failure text, which the
        // update path never produces.
        Object result = toResult(obrovex, extId, newExchangeIds, true);
        // A false result means the obrovex no longer exists on the server. The caller then skips
        // inserting its photos but still removes it locally.
        if (ResultCalls.isSuccess(result) && !(Boolean) result) {
            // obrovex was not found on the server
            return false;
        }

        // Reached only for failures or a TRUE result; a failure is logged and rethrown unchecked
        // through sneakyThrow.
        Throwable exception = ResultCalls.exceptionOrNull(result);
        if (exception != null) {
            Logger.error(exception);
            throw sneakyThrow(exception);
        }

        // upload voice file unless the server has a file with the same checksum
        String voiceFile = obrovex.getString("sprachdatei");
        // A null or blank voice file name means the update is done and true is returned.
        if (TextUtils2.isNotBlank(voiceFile)) {
            File podcastsDir = FileNames.getPodcastsDir(context, "geonotes");
            File obrovexAudioFile = new File(podcastsDir, voiceFile);

            // Example: a server checksum of 4711 and a local CRC32 of 4711 returns true with no
            // upload. Any difference, or no server entry, leads on to the upload.
            if (audioFileNameToChecksum != null) {
                Long checkSum = audioFileNameToChecksum.get(obrovexAudioFile.getName());
                if (checkSum != null) {
                    try {
                        // If the local checksum cannot be computed, the exception is swallowed and
                        // the file is uploaded.
                        long checkSumLocalFile = FileUtils.checksumCRC32(obrovexAudioFile);
                        if (checkSumLocalFile == checkSum)
                            return true;
                    } catch (Exception ex) {
                        // checksum not available, the file gets uploaded
                    }
                }
            }

            // Built from the ID of the feature actually sent, which is the external id when a copy
            // was made.
            String fileNameUnderId = ObrovexStore.audioFileNameFor
                    (updateFeature.getID());
            File existingFileName = new File(podcastsDir, fileNameUnderId);
            boolean existedDifferentFile = false;
            try {
                File fileToUpload;
                // Only names with this suffix are moved to the name under the id before upload;
                // any other name is uploaded as it is.
                if (kotlin.text.StringsKt.endsWith(voiceFile, "AtMobile.3gp", false)) {
                    if (obrovexAudioFile.exists() && obrovexAudioFile.canRead()) {
                        // move local file to the name under the obrovex id for the upload
                        existedDifferentFile
                                = obrovexAudioFile.renameTo(existingFileName);
                        fileToUpload = existingFileName;
                    } else {
                        Logger.info("given voice file does not exist or can't be read on update obrovex " + geoId + " " + obrovex.getString("bezeichnung") + ": " + obrovexAudioFile);
                        fileToUpload = obrovexAudioFile;
                    }
                } else {
                    fileToUpload = obrovexAudioFile;
                }
                ConnectionInfo connectionInfo = PhotoCache.buildConnectionInfo(context, "1174_1018");
                Map<String, String> fileNamesToError = UploadResults.uploadFile(context, exchangeClient, fileToUpload, connectionInfo, "audiofiles", false);
                if (fileNamesToError != null && !fileNamesToError.isEmpty()) {
                    String errorMsg = fileNamesToError.entrySet().iterator().next().getValue();
                    throw new Exception("Error on uploading voice file for obrovex ID: " + geoId + " Name: '" + obrovex.getString("bezeichnung")
                            + "'. Message: '" + errorMsg + "' ");
                }
            } finally {
                // Restores the original local file name after the upload, whether the upload
                // succeeded or threw.
                if (existedDifferentFile) {
                    existingFileName.renameTo(obrovexAudioFile);
                }
            }
        }
        return true;
    }

    /**Returns error messages which occurred while uploading changes.
     */
    private List<String> uploadChanges
            (Map<String, String> failedUploads, CancelToken cancelToken,
             ExchangeClient exchangeClient, Map<String, Long> audioFileNameToChecksum,
             String appVersion, int adminId,
             boolean archiveEnabled, boolean hasArchiveColumn
            ) {
        // Collects the changed geonotes, then sends them one by one, each in its own transaction.
        // Processing stops at the first failure. The returned list is empty on success, on cancel
        // or when nothing changed; otherwise it holds one German error message.
        List<String> exceptionMessages = new ArrayList<>();
        String msg = context.getString(R.string.msg_check_dirty);
        reportProgress(msg, -1, -1);
        ObrovexStore store = new ObrovexStore();

        // Which geonotes the cursor returns depends on the archive flag passed to the store.
        FeatureIterator geonotes = store.getObrovexCursor(context, appId, archiveEnabled);
        List<Feature> geonotesToUpdate = new ArrayList<>();
        Map<Integer, List<Feature>> obrovexToPhotos = store.groupFotosByObrovex(context, appId);
        while (geonotes.hasNext()) {
            if (cancelToken != null && cancelToken.isCancelled()) {
                return exceptionMessages;
            }
            Feature obrovex = geonotes.next();
            // Any mode other than unchanged queues the obrovex, and the continue skips the photo
            // check for it.
            if (ExchangeHelper.getFeatureModificationType(obrovex) != ExchangeHelper.FEATURE_UNCHANGED) {
                geonotesToUpdate.add(obrovex);
                continue;
            }
            // an unchanged obrovex is uploaded too if one of its photos has changed
            List<Feature> photos = obrovexToPhotos.get(Integer.parseInt(obrovex.getID()));
            // Photos are keyed by the obrovex ID parsed as an int, so a non-numeric ID would throw
            // here.
            if (photos != null) {
                for (Feature photo : photos) {
                    int mode = ExchangeHelper.getFeatureModificationType(photo);
                    Integer UNCHANGED = ExchangeHelper.FEATURE_UNCHANGED;
                    // A null constant counts every photo as changed; one changed photo is enough
                    // to queue the unchanged obrovex once.
                    if (UNCHANGED == null || mode != UNCHANGED) {
                        geonotesToUpdate.add(obrovex);
                        break;
                    }
                }
            }
        }
        geonotes.close();
        int obrovexCount = geonotesToUpdate.size();
        // With nothing to send, an empty list is returned, and runImport then goes on to the
        // download.
        if (obrovexCount == 0) {
            msg = context.getString(R.string.msg_upload_nothing);
            reportProgress(msg, -1, -1);
            return exceptionMessages;
        }

        // clear task types which do not exist on the server
        if (archiveEnabled) {
            // Task type ids are read from the server only in archive mode, and the ids are cleared
            // on the in-memory features before they are sent.
            filterTaskTypes(geonotesToUpdate, cancelToken, loadTaskTypeIds(exchangeClient));
        }

        ExchangeHelper exchangeHelper = new ExchangeHelper();

        File podcastsDir = FileNames.getPodcastsDir(context, "geonotes");
        if (podcastsDir != null && !podcastsDir.exists()) {
            podcastsDir.mkdirs();
        }
        String[] existingAudioFiles = podcastsDir != null ? podcastsDir.list() : null;
        // Checksums come from the server in a short transaction of their own, only when local
        // voice files exist. They replace whatever map the caller passed.
        if (existingAudioFiles != null && existingAudioFiles.length != 0) {
            String msgExistingVoice = context.getString(R.string.msg_existing_podcasts);
            reportProgress(msgExistingVoice, -1, -1);
            Integer transactionId = exchangeClient.addTransaction();
            audioFileNameToChecksum = exchangeClient.getFileChecksums("so_gn_geonotiz", "sprachdatei", "audiofiles", null, null);
            exchangeClient.commitTransaction(transactionId);
        }

        int ctr = 0;
        // Photos are grouped again after the loop above, and this grouping supplies each obrovex's
        // photos for the uploads.
        Map<Integer, List<Feature>> obrovexToPhotos2 = store.groupFotosByObrovex(context, appId);
        // Each iteration checks the cancel token first, so a cancel between geonotes stops further
        // uploads but keeps those already committed.
        for (Feature obrovex : geonotesToUpdate) {
            if (cancelToken != null && cancelToken.isCancelled()) {
                msg = context.getString(R.string.msg_import_canceled);
                reportProgress(msg, -1, -1);
                return exceptionMessages;
            }
            ctr++;
            String statusMsg = context.getString(R.string.msg_upload_changes, ctr, obrovexCount);
            reportProgress(statusMsg, ctr, obrovexCount);
            // Each obrovex gets its own transaction. Its photo deletes, its own change and its new
            // photos are committed together with the local removal.
            Integer transactionId = exchangeClient.addTransaction();
            // Mode decides the path: delete, insert or update; any other mode sends no feature
            // itself but still runs the photo steps.
            try {
                int mode = ExchangeHelper.getFeatureModificationType(obrovex);
                String newObrovexId = null;
                // Stays true for delete and insert; only an update whose obrovex is missing on the
                // server sets it to false.
                boolean addToLocalTableFinely = true;
                List<Feature> photos = obrovexToPhotos2.get(Integer.valueOf(obrovex.getID()));
                // Deleted photos are sent before the obrovex itself is changed.
                deletePhotos(photos, transactionId, exchangeClient, appVersion);
                // Photo deletes have already been sent in this transaction before the obrovex is
                // deleted, inserted or updated.
                Integer DELETE2 = ExchangeHelper.FEATURE_DELETE;
                if (DELETE2 != null && mode == DELETE2) {
                    deleteObrovex(obrovex, transactionId, exchangeClient, appVersion);
                } else {
                    Integer INSERT = ExchangeHelper.FEATURE_INSERT;
                    if ((INSERT != null && mode == INSERT)) {
                        newObrovexId = insertObrovex(obrovex, transactionId, store, exchangeClient, appVersion, adminId);
                    } else {
                        Integer UPDATE = ExchangeHelper.FEATURE_UPDATE;
                        if (UPDATE != null && mode == UPDATE) {
                            addToLocalTableFinely = updateObrovex(obrovex, transactionId, exchangeClient, audioFileNameToChecksum, appVersion, adminId);
                        }
                    }
                }
                // insert the new photos of the obrovex
                if (addToLocalTableFinely && photos != null && photos.size() > 0) {
                    // newObrovexId is set only for an insert, where insertPhotos needs it to link
                    // photos; for updates the photos use _extid.
                    insertPhotos(photos, obrovex, newObrovexId, transactionId, exchangeClient, appVersion, adminId);
                }
                // The local row is removed only after the commit. If the commit throws, the catch
                // block below rolls the transaction back.
                exchangeClient.commitTransaction(transactionId);
                // Runs only after a successful commit, so a failure anywhere above leaves the
                // local row in place for the next run.
                store.removeObrovex(context, appId, obrovex, true, false);
            } catch (Exception e) {
                // The first failure rolls back that obrovex's transaction and stops the loop.
                // Geonotes after it are not sent.
                exchangeClient.rollbackTransaction(transactionId);
                // trimIndent removes the common leading spaces, so the message is the German line
                // plus the exception message.
                exceptionMessages.add(kotlin.text.StringsKt.trimIndent("\n" +
                        "                    Import wurde abgebrochen. Fehler bei der Übertragung einer Geonotiz.\n" +
                        "                    " + e.getMessage() + "\n" +
                        "                    "));
                break;
            }
        }

        // At most one message, since the loop breaks on the first failure.
        return exceptionMessages;
    }


    /**
     * Uploads the photos of one obrovex that have neither _extid nor _deleted, each as its own
     * insert, followed by its file. Any error throws and fails the caller's transaction.
     */
    private void insertPhotos(List<? extends Feature> photos, Feature obrovex, String newObrovexId,
                              int transactionId, ExchangeClient exchangeClient, String appVersion, int adminId)
            throws Exception {

        File pictureDir = FileNames.getPicturesDir(context, "geonotes");
        // A missing pictures directory is logged, set as error status and thrown before any photo
        // is sent.
        if (pictureDir == null || !pictureDir.exists()) {
            String msg = context.getString(R.string.msg_missing_picture_dir);
            Logger.warn(msg);
            logError(msg);
            throw new Exception(msg);
        }
        Integer geoId = Integer.valueOf(obrovex.getID());
        Integer obrovexExtExtId = (Integer) obrovex.getAttribute("_extid");
        // The photo link is rewritten only when the obrovex's server key differs from its local
        // ID. For example, local "12" with _extid 305 makes fid_geonotiz 305.
        boolean obrovexIdChanged = obrovexExtExtId != null && !obrovexExtExtId.toString().equals(obrovex.getID());
        // Photos with _extid already exist on the server, and photos with _deleted were handled by
        // deletePhotos, so both are skipped.
        for (Feature photo : photos) {
            Object fotoExtId = photo.getAttribute("_extid");
            if (fotoExtId != null) {
                continue;
            }
            Object deleted = photo.getAttribute("_deleted");
            if (deleted != null) {
                continue; //delete is handled already
            }
            // Link order: the obrovex's _extid first, then the id returned by insertObrovex, else
            // an exception. For example, an insert answer of "412" sets fid_geonotiz to 412.
            if (obrovexExtExtId != null) {
                if (obrovexIdChanged) {
                    photo.setAttribute("fid_geonotiz", obrovexExtExtId);
                }
            } else if (newObrovexId != null) {
                photo.setAttribute("fid_geonotiz", Integer.valueOf(newObrovexId));
            } else {
                throw new Exception("Error on inserting photos for obrovex ID: " + geoId + " Name: '" + obrovex.getString("bezeichnung")
                        + "'. No external id found. ");
            }

            List<Feature> insertPhotos = new ArrayList<>();
            insertPhotos.add(photo);
            Map<String, String> fotoExtIds = exchangeClient.uploadFeatures(
                    transactionId, insertPhotos, ExchangeHelper.FEATURE_INSERT,
                    ObrovexDatamanagementActivity.Companion.getExchangeSource(), appVersion, null);
            // Exactly one id entry is expected for the single photo sent; anything else fails the
            // whole obrovex.
            if (fotoExtIds == null || fotoExtIds.size() != 1) {
                throw new Exception("Error on inserting photo for obrovex ID: " + geoId + " Name: '" + obrovex.getString("bezeichnung")
                        + "'. Please contact support to check server logs. ");
            }
            // The new id is looked up by the photo's local ID and must parse as an int.
            String newPhotoId = fotoExtIds.get(photo.getID());
            if (newPhotoId == null || kotlin.text.StringsKt.toIntOrNull(newPhotoId) == null) {
                throw new Exception("Error on inserting photo for obrovex ID: " + geoId + " Name: '" + obrovex.getString("bezeichnung")
                        + "'. Returned new photo id from server was invalid. ");
            }

            // upload photo only if exists
            String photoFileName = photo.getString("filename");
            // A blank file name skips only the file upload; the photo record has already been sent
            // in this transaction.
            if (!TextUtils2.isNotBlank(photoFileName)) {
                // should not happen
                Logger.info("missing photo file name after inserting for obrovex " + obrovex.getID() + " " + obrovex.getString("bezeichnung"));
                continue;
            }

            File photoFile = new File(pictureDir, photoFileName);
            if (photoFile.exists() && photoFile.canRead()) {
                // The target name is built from the new server photo id and the extension of the
                // local file, so the upload carries the server's id.
                String mobileName = PhotoCache.buildFileName("so_gn_foto", "filename", newPhotoId, PhotoCache.extensionOf(photoFileName));
                File targetFile = new File(pictureDir, mobileName);
                boolean fileTransferred = false;
                // compress into the target file, copy it if compression fails
                boolean compressed = new ExchangeHelper().compressPhoto(photoFile, targetFile);
                if (!compressed) {
                    Logger.log(Level.WARN, "could not compress photo " + photoFileName);
                    fileTransferred = FileNames.copyFileKeepDate(photoFile, targetFile, true);
                } else {
                    fileTransferred = true;
                }
                if (fileTransferred) {
                    ConnectionInfo connectionInfo = PhotoCache.buildConnectionInfo(context, "1174_1018");
                    // Only the first error value is used in the exception; any error fails the
                    // whole obrovex.
                    Map<String, String> fileNamesToError = UploadResults.uploadFile
                            (context, exchangeClient, targetFile, connectionInfo, "photos", false);
                    if (fileNamesToError != null && !fileNamesToError.isEmpty()) {
                        String errorMsg = fileNamesToError.entrySet().iterator().next().getValue();
                        throw new Exception("Error on uploading voice file for obrovex ID: " + geoId + " Name: '" + obrovex.getString("bezeichnung")
                                + "'. Message: '" + errorMsg + "' ");
                    }
                } else {
                    throw new Exception("Error on uploading voice file for obrovex ID: " + geoId + " Name: '" + obrovex.getString("bezeichnung")
                            + "'. File could not be renamed on filesystem.");
                }
            } else {
                // A missing or unreadable file is only logged, so the photo record stays on the
                // server without its file.
                Logger.info("photo file does not exist or can't be read after inserting photo for obrovex " + obrovex.getID() + " " + obrovex.getString("bezeichnung") + ": " + photoFile);
            }
        }
    }


    /** Checks the server's answer to a sent obrovex, only the first entry is evaluated.
     * Returns a Kotlin result holding true, false (update of a obrovex which was not found on the server)
     * or the failure.
     */
    public Object toResult(Feature obrovex,
                           Integer obrovexId, Map<String, String> newExchangeIds, boolean isUpdate) {
        // Returns either Boolean.TRUE, Boolean.FALSE or a Kotlin failure object created by
        // ResultKt.createFailure. A null map is always a failure.
        if (newExchangeIds == null) {
            return (kotlin.ResultKt.createFailure(new Exception("Error on inserting obrovex ID: " + obrovex.getID() + " Name: '" + obrovex.getString("bezeichnung")
                    + "'. Please contact support to check server logs.")));
        }
        // Only the first entry is read, so other entries in a larger map are ignored.
        Iterator<Map.Entry<String, String>> idEntries = newExchangeIds.entrySet().iterator();
        if (idEntries.hasNext()) {
            Map.Entry<String, String> idEntry = idEntries.next();
            String newObrovexId = idEntry.getKey();
            String newObrovexOrError = idEntry.getValue();
            // A "constraint error" value becomes a failure with the localized message, for inserts
            // and updates alike.
            if ("constraint error".equals(newObrovexOrError)) {
                return (kotlin.ResultKt.createFailure(new Exception(context.getString(R.string.msg_constraint_violated))));
            } else if ("not found".equals(newObrovexOrError)) {
                // this is also valid if remote obrovex was deleted
                if (isUpdate) {
                    // Example: {"12": "not found"} with isUpdate true yields FALSE, and
                    // updateObrovex then returns false.
                    return (Boolean.FALSE);
                } else {
                    return (kotlin.ResultKt.createFailure(new Exception("Obrovex " + obrovexId + " " +
                            obrovex.getString("bezeichnung") + " was not found on server - already deleted")));
                }
            } else if (kotlin.text.StringsKt.toIntOrNull(newObrovexId) == null) {
                // Checks the key, not the value: {"abc": "305"} fails, while {"12": "305"} falls
                // through to TRUE.
                return (kotlin.ResultKt.createFailure(new Exception("Unknown parameter key: " + newObrovexId)));
            }
            return (Boolean.TRUE);
        }
        // An empty map counts as success.
        return (Boolean.TRUE);
    }

    /**
     * Returns false for a cancel before login, a login failure or a server module mismatch.
     * Returns true when the network or sync status is unavailable, after a completed import, or
     * after conflicts or upload errors have been reported. Other exceptions are rethrown.
     */
    public boolean runImport() throws Exception {
        // The connection mode is set to online before the network and status checks run.
        ConnectionManager.setMode(this.context, appId,
                ConnectionManager.ConnectionMode.ONLINE);
        SyncStatusManager.SyncStatus syncStatus = this.syncStatusManager.getSyncStatus(Integer.parseInt("1174"));
        // A missing network or sync status returns true without any status being set to error.
        if (!StartActivity.canStartWithNetwork(context, appId) || syncStatus == null) {
            Logger.info("exchangeGeonotes: Error");
            return true;
        }
        CancelToken cancelToken = syncStatus.getCanceler();
        String msg = context.getString(R.string.msg_login);
        reportProgress(msg, -1, -1);
        // The token comes from the sync status and is checked once before the login attempt.
        if (cancelToken.isCancelled()) {
            return false;
        }
        SessionClient sessionClient;
        try {
            // Any Exception or other Throwable from the login, and a null client, all end with the
            // same error status and a false result.
            sessionClient = ConnectionManager.getInstance().
                    getOrLogin(this.context, -200);
        } catch (Exception e) {
            logError("error login");
            return false;
        } catch (Throwable th) {
            logError("error login");
            return false;
        }
        if (sessionClient == null) {
            logError("error login");
            return false;
        }
        // The layer is reset before any exchange takes place.
        ObrovexLayer.reset();
        String appVersion = String.valueOf(AppVersions.getVersionCode(context));
        Integer moduleId = Integer.valueOf("1174");
        Integer structureId = Integer.valueOf("1018");
        try {
            ExchangeClient exchangeClient = new ExchangeClient(sessionClient, moduleId, structureId, appVersion);

            ObrovexStore store = new ObrovexStore();

            boolean archiveEnabled = store.isArchiveEnabled(context);
            boolean hasArchiveColumn = ObrovexStore.hasArchiveColumn(exchangeClient);
            // Archive mode on the device with no archive column on the server stops before any
            // upload.
            if (!hasArchiveColumn && archiveEnabled) {
                String errorMsg = "Eine aktuellere Version des Moduls Geonotizen auf dem Server ist erforderlich. Kein Abgleich möglich!";
                Logger.error(errorMsg, errorMsg);
                reportProgress(errorMsg, -1, -1);
                return false;
            }

            // Reads an int preference with -1 as the default and hands it to uploadChanges.
            int adminId = PreferenceManager.getDefaultSharedPreferences(context).getInt("de.garverex.pref.conn.adminid", -1);
            Map<String, String> failedUploads = new HashMap<>();

            // The boolean decides whether executeProcess(2, 1) runs after an upload that produced
            // no error messages.
            boolean mustRolledBackOnServer = !exchangeClient.executeProcess(1, 1, null);
            List<String> errorMessages = uploadChanges(failedUploads, cancelToken, exchangeClient, null, appVersion, adminId, archiveEnabled, hasArchiveColumn);
            if (errorMessages.isEmpty()) {
                if (!mustRolledBackOnServer) {
                    exchangeClient.executeProcess(2, 1, null);
                }
                reportProgress("Prüfe Datenstruktur des Servers", -1, -1);
                // When the server lacks the archive column, the local geonotes and photos are
                // deleted after a successful upload and false is returned without any download.
                if (!hasArchiveColumn) {
                    reportProgress("Lösche lokale Geonotizen", -1, -1);
                    store.deleteAllFotos(context, appId);
                    store.deleteAllGeonotes(context, appId);
                    String errorMsg = "Der Server hat nicht die aktuelle Version des Moduls Geonotizen. \nLaden von Geonotizen auf den Server ist erfolgt, diese Daten wurden danach auf dem Gerät gelöscht. \n\nHerunterladen von Geonotizen erst nach Update des Moduls auf Server möglich!";
                    Logger.error(errorMsg, errorMsg);
                    reportProgress(errorMsg, -1, -1);
                    return false;
                }
                // Without archive mode on the device, the schema is created again through the
                // store before the download.
                if (!archiveEnabled) {
                    reportProgress("Erzeuge neue Geonotiz-Datenstruktur", -1, -1);
                    ObrovexStore.createSchema(context, false, appId, sessionClient);
                }
                msg = context.getString(R.string.msg_download_geonotes);
                reportProgress(msg, -1, -1);
                // hasArchiveColumn is true at this point, so importGeonotes always applies the
                // stored geonote filter.
                importGeonotes(exchangeClient, failedUploads, null, hasArchiveColumn, cancelToken);
                // The import date preference is updated only when no failed uploads are recorded.
                if (failedUploads.isEmpty()) {
                    ExchangeImporter.updatePreferenceImportDate(context, "obrovex", "1174_1018");
                    return true;
                }
                reportProgress(buildConflictMessage(failedUploads), -1, -1);
            } else {
                // Upload errors skip the download entirely, and the method still returns true
                // after setting the error status.
                msg = context.getString(R.string.msg_upload_failed);
                logError(msg);
            }
        } catch (Exception e) {
            // Every exception is logged, reported as an error status and rethrown unchanged.
            Logger.error(e);
            msg = context.getString(R.string.msg_exchange_failed);
            logError(msg);
            throw e;
        }
        return true;
    }

    // rethrows a throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable is thrown as it is without a checked
        // declaration; the RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
