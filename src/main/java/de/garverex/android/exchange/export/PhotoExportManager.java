/*
 * Moves the photos of exported features into an export directory and uploads those files through
 * ExchangeClient, then keeps, deletes or parks each file depending on the result. Callers first
 * queue PhotoExportItems through the addPhotos2Move methods after inserts or updates, may verify
 * the queue with checkPhotosExists, and then call movePhotos2ExportFolder, which moves each found
 * file under its server name and removes it from the queue. uploadExportedFiles then walks every
 * entity and its children and uploads the files of each photo directory. The flags
 * continueOnError, moveExportedFiles and hasUploadError are shared state that the upload steps
 * both read and change.
 */
package de.garverex.android.exchange.export;


import de.garverex.android.map.R;
import app.feature.FeatureAttributes;

import app.util.ExchangePrefs;
import app.util.PhotoCache;

import android.app.ProgressDialog;
import android.content.Context;
import android.preference.PreferenceManager;

import app.feature2.ExchangeClient;

import de.garverex.android.exchange.ExchangeException;
import de.garverex.android.feature.Feature;
import de.garverex.android.util.SyncStatusManager;
import de.garverex.mobile.mobile.lib.model.base.models.exp.ExportEntity;
import de.garverex.mobile.mobile.lib.model.base.models.exp.PhotoExportEntity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

import app.config.AppConstants;
import logging.Logger;
import app.task2.CancelToken;
import org.tinylog.Level;

public class PhotoExportManager {

	/**
	 * Filled by addPhotos2Move, checked by checkPhotosExists, stripped of moved items by
	 * movePhotos2ExportFolder and emptied completely by clearPhoto2MoveTasks.
	 */
	protected final List<PhotoExportItem> photos2MoveTransactionCache = new ArrayList<PhotoExportItem>();
	/**
	 * Receives one entry per queued photo each time movePhotos2ExportFolder ends; nothing in this
	 * class resets it, so entries build up until doFIDLogging prints them.
	 */
	private final StringBuilder sbFotoFidLogger = new StringBuilder();
	private final Context ctx;
	private final ExchangeClient uploader;
	private final AppConstants constants;
	private SyncStatusManager syncStatusManager;
	private final File exportFolder;
	private final File syncedFolder;
	private final File unsyncedFolder;
	private final File exportErrorFolder;
	private final File unusedFolder;
	private boolean moveExportedFiles = true;
	/**
	 * Only decides whether a failed local delete after an upload aborts the export; every fatal
	 * upload error sets it back to false.
	 */
	private boolean continueOnError = false;
	/**
	 * Set by result code 3 and never reset in this class.
	 */
	private boolean hasUploadError = false;

	public PhotoExportManager(AppConstants constants, Context ctx, ExchangeClient uploader) {
		this.ctx = ctx;
		this.uploader = uploader;
		this.constants = constants;
		// All five folders are resolved once here from the constants and the cache key.
		exportFolder = PhotoCache.getPhotoDir(ctx, constants.getExportPath(), constants.getCacheKey());
		syncedFolder = PhotoCache.getPhotoDir(ctx, constants.getSynchronizedPath(), constants.getCacheKey());
		unsyncedFolder = PhotoCache.getPhotoDir(ctx, constants.getNonSynchronizedPath(), constants.getCacheKey());
		exportErrorFolder = PhotoCache.getPhotoDir(ctx, constants.getExportErrorPath(), constants.getCacheKey());
		unusedFolder = PhotoCache.getPhotoDir(ctx, constants.getUnusedPath(), constants.getCacheKey());
	}

	/**
	 * Builds and logs the exception but does not throw it, so the caller decides. An existing
	 * ExchangeException is reused and anything else is wrapped; feature details are added only
	 * when both the entity and the feature are non-null.
	 */
	private ExchangeException createExportException(ExportEntity entity, Feature f, Throwable t) {
		ExchangeException exc = (t instanceof ExchangeException) ? (ExchangeException) t : new ExchangeException(t);
		String entityname = entity != null ? entity.getEntityName() : "Unknown";
		String entityInfo = (entity != null && f != null) ? entityname + " " + getEntityFeatureInfo(f, entity.getExportType()) : entityname;
		Logger.error(ctx.getString(R.string.export_entity_error, entityInfo, exc.getMessage()));
		Logger.error(t);
		return exc;
	}

	/**
	 * SneakyThrows lets the checked exception escape without a throws clause. A failed delete is
	 * always logged, but it only aborts when continueOnError is false.
	 */
	@SneakyThrows
	private void deleteUploadedFile(ExportEntity entity, File uploadedFile) {
		if (!uploadedFile.delete()) {
			ExchangeException exc = createExportException(entity, null, new ExchangeException("could not delete file " + uploadedFile.getName()));
			if (!continueOnError) {
				throw exc;
			}
		}
	}

	/**
	 * Tries older locations by replacing the connection UUID in the path. With connection ID 7 and
	 * admin ID 3, .../<uuid>/dir/a.jpg is tried as .../7/dir/a.jpg and then as .../3/dir/a.jpg. If
	 * neither exists, an error is logged and the unchanged input is returned, so callers must
	 * check exists() again.
	 */
	private File getFileWithHistoricalPath(PhotoExportItem photosDTO, File file) {
		int adminId = ExchangePrefs.getAdminId(ctx);
		int connId = ExchangePrefs.getConnectionId(ctx);
		String connUuid = ExchangePrefs.getConnectionUuid(ctx, constants.getCacheKey());
		File connIdFile = new File(file.getAbsolutePath().replace(connUuid, String.valueOf(connId)));
		File adminIdFile = new File(file.getAbsolutePath().replace(connUuid, String.valueOf(adminId)));
		if (connIdFile.exists()) {
			file = connIdFile;
		} else if (adminIdFile.exists()) {
			file = adminIdFile;
		} else {
			Logger.error(ctx.getString(R.string.photo_move_error, photosDTO.getClientFilename(), photosDTO.getClientFid(), photosDTO.getTableName(), "Missing source file."));
		}
		return file;
	}

	/**
	 * Codes 1 and 2 and any unknown code clear continueOnError and throw. Code 3 only marks
	 * hasUploadError, parks the file in the export error folder and returns, so the loop goes on
	 * with the next file.
	 */
	private void handleUploadError(ExportEntity entity, File f, int result) throws ExchangeException {
		StringBuilder msg = new StringBuilder("File: " + f.getName() + ". ");
		if (result == 1) {
			continueOnError = false;
			msg.append(ctx.getString(R.string.upload_failed_code1));
			throw createExportException(entity, null, new ExchangeException(msg.toString()));
		} else if (result == 2) {
			continueOnError = false;
			msg.append(ctx.getString(R.string.upload_failed_code2));
			throw createExportException(entity, null, new ExchangeException(msg.toString()));
		} else if (result == 3) {
			hasUploadError = true;
			msg.append(ctx.getString(R.string.upload_failed_code3));
			Logger.warn(msg.toString());
			moveFileToExportErrorDirAndSetPrefEntry(f);
		} else {
			continueOnError = false;
			msg.append(ctx.getString(R.string.upload_failed_other));
			throw createExportException(entity, null, new ExchangeException(msg.toString()));
		}

	}

	private void handleUploadSuccess(ExportEntity entity, List<File> uploadedFiles, File uploadedFile) {
		// The file is recorded before it is moved, so it stays listed even when the move fails and
		// it is deleted instead.
		uploadedFiles.add(uploadedFile);
		if (moveExportedFiles) {
			try {
				String filename = uploadedFile.getName();
				File syncedFile = new File(syncedFolder, filename);
				// An older copy is removed first because FileUtils.moveFile fails when the
				// destination already exists.
				if (syncedFile.exists()) {
					syncedFile.delete();
				}
				// Files that PhotoCache identifies as delete markers are discarded rather than
				// kept in the synced folder.
				if (PhotoCache.isDeleteMarker(filename)) {
					FileUtils.deleteQuietly(uploadedFile);
				} else {
					FileUtils.moveFile(uploadedFile, syncedFile);
				}
			} catch (IOException e) {
				Logger.error(String.format("Uploaded file '%s' could not be moved to sync folder. Thus it will be deleted", uploadedFile.getName()));
				deleteUploadedFile(entity, uploadedFile);
			}
		} else {
			deleteUploadedFile(entity, uploadedFile);
		}

		Logger.info(uploadedFile.getName() + " uploaded");
	}

	private void info(Context context, int type, String message, int progress, int total) {
		// The status manager is obtained on first use and reused for every later update.
		if (syncStatusManager == null) {
			syncStatusManager = SyncStatusManager.Companion.obtain(context);
		}
		syncStatusManager.updateProgress(type, message, total, progress);
	}

	/**
	 * Diese Methode verschiebt ein Foto, dessen Upload fehlgeschlagen ist, in den ErrorFolder.
	 * Dabei bleibt der letzte Ordner des Pfades erhalten,
	 * d.h. wenn eine Datei von .../photodir/attribut_ffdec.jpg
	 * einen Fehler aufweist ist die entsprechende Datei/Ort:
	 * ErrorFolder/photodir/attribut_ffdec.jpg
	 * Zusätzlich wird der Fehler-Eintrag in den Preferences gesetzt.
	 */
	private void moveFileToExportErrorDirAndSetPrefEntry(File uploadedFile) {
		try {
			// Keeps only the last parent folder and the file name: for /a/b/photodir/x.jpg the
			// parent's last separator is at index 4, which gives /photodir/x.jpg below the error
			// folder.
			String path = uploadedFile.getPath().substring(uploadedFile.getParent().lastIndexOf(File.separator));
			File targetFile = new File(exportErrorFolder, path);
			// If the error folder already holds that name, the source is left in place, but the
			// error flag is still set below.
			if(!targetFile.exists()) {
				FileUtils.moveFile(uploadedFile, targetFile);
			}
			String connUUIDPrefKey = ExchangePrefs.getExportError(ctx, constants.getSurveyKey(), constants.getCacheKey());
			// With an empty key only an error is logged and no flag is stored.
			if (!connUUIDPrefKey.isEmpty()) {
				PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(connUUIDPrefKey, true).apply();
			} else {
				Logger.error("ConnUUID value missing in preference file! - Moving of image not possible.");
			}
		} catch (IOException e1) {
			Logger.error(String.format("Uploaded file '%s' could not be moved to export error folder.", uploadedFile.getName()));
		}
	}

	/**
	 * Creates only a single directory level. For items that are not renamed, an existing target is
	 * deleted so that the newer file replaces it. For renamed items, an existing target makes
	 * moveFile fail, and every IOException is rethrown with the client file, the FID and the
	 * table.
	 */
	@SneakyThrows
	private void movePhoto2Folder(PhotoExportItem photosDTO, File file, File folderDIR) throws ExchangeException {
		String directoryName = photosDTO.getPhotoExportEntity().getDirectoryName();
		File dir = new File(folderDIR, directoryName);
		if (!dir.exists()) {
			dir.mkdir();
		}
		String serverFilename = photosDTO.getServerFilename();
		File target = new File(dir, serverFilename);
		try {
			if(!photosDTO.renameFile() && target.exists()) {
				target.delete();
			}
			FileUtils.moveFile(file, target);
		} catch (IOException e) {
			throw new ExchangeException(ctx.getString(R.string.photo_move_error, photosDTO.getClientFilename(), photosDTO.getClientFid(), photosDTO.getTableName(), e.getMessage()), e);
		}
	}

	private void prepareFIDLogging() {
		// Runs over every item still queued, including items that were not moved when the move
		// loop stopped early.
		for (PhotoExportItem photo : photos2MoveTransactionCache) {
			sbFotoFidLogger.append(ctx.getString(R.string.photo_fid_log_entry, photo.getClientFilename(), photo.getServerFilename()));
		}
	}

	/**
	 * A null list is skipped. The message shows how many files are already done, so for three
	 * files it reads 0, 1 and 2 of 3; uploadFileWithErrorHandling returns the advanced counter.
	 */
	private void stepThroughFilesAndUpload(List<File> dirFiles, ConnectionInfo connInfo, ExportEntity entity, List<File> uploadedFiles, ProgressDialog dlg, String name) throws ExchangeException {
		if(dirFiles != null) {
			int filecounter = 0;
			int fileCount = dirFiles.size();
			for (File f : dirFiles) {
				String msg = ctx.getString(R.string.upload_progress, entity.getEntityName(), filecounter, fileCount);
				info(ctx, constants.getSurveyId(), msg, filecounter, fileCount);
				filecounter = uploadFileWithErrorHandling(entity, uploadedFiles, dlg, name, filecounter, fileCount, f, connInfo);
			}
		}
	}

	/**
	 * Eine Datei wird hochgeladen.
	 *
	 * @param entity
	 *            Das Export-Entity
	 * @param uploadedFiles
	 *            Liste von hochgeladenen Dateien
	 * @param dlg
	 *            Prozessdialog
	 * @param name
	 *            Ordnerzugehörigkeit
	 * @param filecounter
	 *            Aktuelle Dateianzahl im Ordner
	 * @param fileCount
	 *            Gesamt Dateianzahl im Ordner
	 * @param f
	 *            Einzelnes File-Objekt
	 * @param connInfo
	 *            ConnectionInfo Objekt
	 * @return filecounter
	 * @throws ExchangeException
	 *            wenn der Upload fehlschlägt
	 */
	private int uploadFileWithErrorHandling(ExportEntity entity, List<File> uploadedFiles, ProgressDialog dlg, String name, int filecounter, int fileCount, File f, ConnectionInfo connInfo) throws ExchangeException {
		int result;
		try {
			filecounter++;
			// Result 0 means success, and any other value goes to handleUploadError.
			result = uploader.uploadFile(connInfo, name, f.getName(), f);
			if (result == 0) {
				handleUploadSuccess(entity, uploadedFiles, f);
			} else {
				handleUploadError(entity, f, result);
			}
		} catch (Exception e) {
			continueOnError = false;
			String logMsg = "File: " + f.getName() + ". " + e.getMessage();
			throw createExportException(entity, null, new ExchangeException(logMsg, e));
		}
		return filecounter;
	}

	@SneakyThrows
	protected void addPhotos2Move(final ExportEntity entity, final Map<String, String> localAndMappedFIDs, PhotoExportEntity photoExportEntity, Feature f, boolean rename) {
		// Features with a blank photo attribute are skipped.
		String photoFileName = f.getString(photoExportEntity.getAttFilename());
		if (StringUtils.isNotBlank(photoFileName)) {
			// "img.png" gives "png", which setSuffix turns into ".png".
			String suffix = FilenameUtils.getExtension(photoFileName);
			String clientFid = FeatureAttributes.getLocalId(f);
			if (localAndMappedFIDs.containsKey(clientFid)) {
				String serverFid = localAndMappedFIDs.get(clientFid);
				PhotoExportItem photoExportItem = new PhotoExportItem(entity.getExportTable(), photoExportEntity, clientFid, serverFid, rename, photoFileName);
				photoExportItem.setSuffix(suffix);
				photos2MoveTransactionCache.add(photoExportItem);
			} else {
				// Every local FID with a photo must have a mapped server FID; SneakyThrows lets
				// this checked exception escape.
				throw new ExchangeException("Unmapped fid for insert. Should never reach here");
			}
		}
	}

	/**
	 * Queues every inserted feature for every photo entity with renaming on, so the file moves
	 * under its server FID name; nothing is queued when getPhotoAtts is null.
	 */
	protected void addPhotos2MoveAfterInsert(final ExportEntity entity, final List<Feature> insertedFeatures, final Map<String, String> localAndMappedFIDs) {
		if (entity.getPhotoAtts() != null) {
			for (PhotoExportEntity photoExportEntity : entity.getPhotoEntities()) {
				for (Feature f : insertedFeatures) {
					addPhotos2Move(entity, localAndMappedFIDs, photoExportEntity, f, true);
				}
			}
		}
	}

	/**
	 * Same as the insert case but without renaming, so the server name keeps the local FID, and
	 * insert-only photo entities are skipped.
	 */
	protected void addPhotos2MoveAfterUpdate(final ExportEntity entity, final List<Feature> updatedFeatures, final Map<String, String> localAndMappedFIDs) {
		if (entity.getPhotoAtts() != null) {
			for (PhotoExportEntity photoExportEntity : entity.getPhotoEntities()) {
				if (!photoExportEntity.isInsertOnly()) {
					for (Feature f : updatedFeatures) {
						addPhotos2Move(entity, localAndMappedFIDs, photoExportEntity, f, false);
					}
				}
			}
		}
	}

	/**
	 * Searches the source folder first, then the path with the UUID replaced by "conn" plus the
	 * connection ID, then with that part replaced by the admin ID, and finally the unused folder.
	 * With UUID u, connection ID 7 and admin ID 3, .../u/ becomes .../conn7/ and then .../3/. A
	 * photo missing everywhere throws only when PhotoCache.isLocalMarker accepts its non-empty
	 * attribute name.
	 */
	@SneakyThrows
	public void checkPhotosExists(final File sourceFolder) {
		for (PhotoExportItem photo : photos2MoveTransactionCache) {
			File file = new File(sourceFolder, photo.getClientFilename());
			if (!file.exists()) {
				ConnectionInfo connInfo = PhotoCache.buildConnectionInfo(ctx, constants.getCacheKey());
				String path = sourceFolder.getAbsolutePath().replace(connInfo.getConnUUID(), "conn" + connInfo.getConnID());
				file = new File(path, photo.getClientFilename());
				if (!file.exists()) {
					path = path.replace("conn" + connInfo.getConnID(), String.valueOf(connInfo.getAdminID()));
					file = new File(path, photo.getClientFilename());
					if (!file.exists()) {
						file = new File(unusedFolder, photo.getClientFilename());
						if (!file.exists()) {
 							String photofileName = photo.getFeatAttPhotofileName();
 							if(!photofileName.isEmpty() && PhotoCache.isLocalMarker(photofileName)) {
        						throw new ExchangeException(String.format("Missing photo file! - Filename: %s, Client-File FID: %s, Tablename: %s", photo.getClientFilename(), photo.getClientFid(), photo.getTableName()));
 							}
						}
					}
				}
			}
		}
	}

	protected void clearPhoto2MoveTasks() {
		photos2MoveTransactionCache.clear();
	}

	public void doFIDLogging() {
		// Prints what prepareFIDLogging has collected, or a fixed message when nothing has been
		// collected.
		if (sbFotoFidLogger.length() == 0) {
			Logger.info(ctx.getString(R.string.photo_fid_log_empty));
		} else {
			Logger.info(ctx.getString(R.string.photo_fid_log_header) + sbFotoFidLogger);
		}
	}

	/**
	 * A null feature yields "unknown (null)"; any other feature yields "id: " followed by its ID.
	 */
	protected String getEntityFeatureInfo(Feature feature, int exportType) {
		if (feature == null) {
			return "unknown (null)";
		}
		return String.format("id: %s", feature.getID());
	}

	public boolean hasUploadError() {
		return hasUploadError;
	}

	public boolean isContinueOnError() {
		return continueOnError;
	}

	public boolean isMoveExportedFiles() {
		return moveExportedFiles;
	}

	/**
	 * Searches the unsynchronized folder, its legacy UUID paths, the unused folder, and then that
	 * folder's legacy paths. A photo found nowhere goes to PhotoCache.deleteBackupImage. The first
	 * move failure ends the loop, but the finally block still logs the FIDs and removes only the
	 * items moved so far, so the rest stay queued.
	 */
	@SneakyThrows
	protected void movePhotos2ExportFolder() {
		List<PhotoExportItem> processed = new ArrayList<PhotoExportItem>();
		try {
			for (PhotoExportItem photosDTO : photos2MoveTransactionCache) {
				File file = new File(unsyncedFolder, photosDTO.getClientFilename());
				if (!file.exists()) {
					file = getFileWithHistoricalPath(photosDTO, file);
					if(!file.exists()) {
						file = new File(unusedFolder, photosDTO.getClientFilename());
						if (!file.exists()) {
							file = getFileWithHistoricalPath(photosDTO, file);
						}
					}
				}

				try {
					if (file.exists()) {
						movePhoto2Folder(photosDTO, file, exportFolder);
						processed.add(photosDTO);
					} else {
						// source image not found in any of the searched folders
						PhotoCache.deleteBackupImage(ctx, file.getAbsolutePath(), exportFolder, photosDTO.getPhotoExportEntity().getDirectoryName());
					}
				} catch (ExchangeException exe) {
					throw exe;
				}
			}
		} finally {
			// log client and server photo ids
			prepareFIDLogging();
			photos2MoveTransactionCache.removeAll(processed);
		}
	}

	public void setContinueOnError(boolean continueOnError) {
		this.continueOnError = continueOnError;
	}

	public void setMoveExportedFiles(boolean moveExportedFiles) {
		this.moveExportedFiles = moveExportedFiles;
	}

	/**
	 * Returns every file reported as uploaded; the File objects keep their export-folder paths
	 * even though the files have since been moved or deleted. A failure to resolve the canonical
	 * path only skips the trace line.
	 */
	public List<File> uploadExportedFiles(ConnectionInfo connInfo, ProgressDialog dlg, CancelToken cancelToken, List<ExportEntity> exportEntities, boolean uploadFailedUploadsDir) throws ExchangeException {
		try {
			Logger.log(Level.TRACE, "data export directory " + exportFolder.getCanonicalPath());
		} catch (IOException e) {
		}
		List<File> uploadedFiles = new ArrayList<File>();
		for (ExportEntity entity : exportEntities) {
			uploadExportedFiles4Entity(connInfo, entity, uploadedFiles, dlg, cancelToken, uploadFailedUploadsDir);
		}
		return uploadedFiles;
	}

	/**
	 * Handles the entity's own photo directories first and then each child entity recursively.
	 * Cancellation is checked on entry and before each photo directory, never while a directory's
	 * files are uploading.
	 */
	protected void uploadExportedFiles4Entity(ConnectionInfo connInfo, ExportEntity entity, List<File> uploadedFiles, ProgressDialog dlg, CancelToken cancelToken, boolean uploadFailedUploadsDir) throws ExchangeException {
		if (cancelToken.isCancelled()) {
			return;
		}
		List<File> dirFiles;

		if (entity.getPhotoEntities() != null && !entity.getPhotoEntities().isEmpty()) {
			for (PhotoExportEntity photoExport : entity.getPhotoEntities()) {
				if (cancelToken.isCancelled()) {
					return;
				}
				String name = photoExport.getDirectoryName();

				// Hier in FailedUploadsDir suchen ...
				if(uploadFailedUploadsDir) {
					File failedUploadDirFile = new File(exportErrorFolder, name);
					if (failedUploadDirFile.exists() && failedUploadDirFile.isDirectory()) {
						File[] files = failedUploadDirFile.listFiles();
						if (files == null) {files = new File[0];}
						List<File> fileList = Arrays.asList(files);
						stepThroughFilesAndUpload(fileList, connInfo, entity, uploadedFiles, dlg, name);

						// Because hasUploadError is never reset, any code 3 result earlier in this
						// manager keeps the error preference from being removed.
						if(!hasUploadError) { // Errorflag entfernen, falls fehlerfrei
							String connUUIDPrefKey = ExchangePrefs.getExportError(ctx, constants.getSurveyKey(), constants.getCacheKey());
							PreferenceManager.getDefaultSharedPreferences(ctx).edit().remove(connUUIDPrefKey).apply();
						}
					}
				}

				dirFiles = new ArrayList<>();
				// Gathers this directory's files from the roots that PhotoCache.remapPath returns
				// for i = 3, 2 and 1, in that order, into one list.
				for (int i = 3; i > 0; i--) {
					File dir = new File(PhotoCache.remapPath(exportFolder, connInfo, i), name);
					if (dir.exists() && dir.isDirectory()) {
						File[] files = dir.listFiles();
						if (files != null && files.length > 0) {
							dirFiles.addAll(Arrays.asList(files));
						}
					}
				}

				stepThroughFilesAndUpload(dirFiles, connInfo, entity, uploadedFiles, dlg, name);
			}
		}
		if (entity.hasChildEntities()) {
			// Children share the same uploaded-files list, cancel token and flags.
			for (ExportEntity childEntity : entity.getChildEntities()) {
				uploadExportedFiles4Entity(connInfo, childEntity, uploadedFiles, dlg, cancelToken, uploadFailedUploadsDir);
			}
		}
	}

}
