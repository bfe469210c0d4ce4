/*
 * Helpers for exchanging features between the device and a server. They classify each feature as
 * insert, update or delete from its _extid, _deleted and _modified attributes, and check the
 * server's per-id result states against what was sent. They also rename, compress and move photos
 * into an export directory. createPhotonameMap builds the local-to-server name map that movePhotos
 * consumes, and movePhotos then goes through getPhoto, movePhoto and compressPhoto for each entry.
 * The check methods throw ExchangeException or LockedRecordException. The class keeps no instance
 * state, so all data passes through parameters.
 */
package de.garverex.android.exchange;


import de.garverex.android.map.R;
import app.feature.FeatureAttributes;
import app.feature.FeatureIterator;
import app.feature2.ExchangeClient;
import app.feature2.FeatureProvider;
import app.feature2.FeatureRequest;
import app.net.status.SessionClient;
import app.ui2.UiHelper;
import app.util.FileNames;
import app.util.PhotoCache;

import app.sql.SqlFilters;

import logging.Logger;
import logging.ServerLogWriter;

import org.tinylog.Level;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;

import de.garverex.android.feature.Feature;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import lombok.SneakyThrows;

public class ExchangeHelper {

	public static final String NOT_FOUND = "not found";
	public static final String CONSTRAINT_ERROR = "constraint error";
	/**
	 * The server state value that checkLocked and checkLockedAll treat as a locked record.
	 */
	private static final String LOCKED = "locked";
	// photo limits
	private static final long PHOTO_BYTES_LIMIT = 1024 * 1024;
	/**
	 * The target pixel length for the longer photo side. compressPhoto divides the longer side by
	 * it to pick the sample size, but only for files above PHOTO_BYTES_LIMIT (1 MiB).
	 */
	private static final int PHOTO_LENGTH_LIMIT = 2000;

	/**
	 * Modification codes returned by getFeatureModificationType and compared in getOpName and
	 * createPhotonameMap. FEATURE_UNCHANGED means none of the attribute rules matched.
	 */
	public static final Integer FEATURE_UNCHANGED = -1;
	public static final Integer FEATURE_UPDATE = 1;
	public static final Integer FEATURE_INSERT = 2;
	public static final Integer FEATURE_DELETE = 3;

	/**
	 * Logs at INFO level. In the shown code it does the same as addServerLogs.
	 */
	public void addLatestServerLogs(ExchangeClient exchangeClient, Integer moduleKey) {
		addLatestServerLogs(exchangeClient, moduleKey, Level.INFO);
	}

	public void addServerLogs(ExchangeClient exchangeClient, Integer moduleKey) {
		addServerLogs(exchangeClient, moduleKey, Level.INFO);
	}

	/**
	 * Moves each photo named by a map key from photoSourceDir into photoExportDir, under the name
	 * held in the map value. A failure is logged and the loop continues with the next entry. A
	 * null or empty map does nothing.
	 */
	public void movePhotos(Map<String, String> photoNameMap, File photoSourceDir, File photoExportDir) {
		if (photoNameMap == null || photoNameMap.size() <= 0) return;

		for (Map.Entry<String, String> localServerPhotoNamePair : photoNameMap.entrySet()) {
			// getPhoto returns null for a missing file, so movePhoto returns false and the error
			// below is logged.
			File photoSource = getPhoto(photoSourceDir, localServerPhotoNamePair.getKey());
			if (!movePhoto(photoSource, photoExportDir, localServerPhotoNamePair.getValue())) {
				Logger.error("could not move photo " + localServerPhotoNamePair.getKey() + " from " + photoSourceDir +
						" to " + photoExportDir + "/" + localServerPhotoNamePair.getValue());
			}
		};
	}

	/**
	 * Fetches the server's log messages for the module and writes them through ServerLogWriter at
	 * the given level.
	 */
	public void addLatestServerLogs(ExchangeClient exchangeClient, Integer moduleKey, Level logLevel) {
		List<String[]> latestLogContent = exchangeClient.getLogMessages(moduleKey);
		ServerLogWriter.log(latestLogContent, moduleKey, logLevel);
	}

	public void addServerLogs(ExchangeClient exchangeClient, Integer moduleKey, Level logLevel) {
		List<String[]> serverLogContent = exchangeClient.getLogMessages(moduleKey);
		ServerLogWriter.log(serverLogContent, moduleKey, logLevel);
	}

	/**
	 * serverPhotoMap maps each object to its own local-to-server photo name map. The source
	 * directory is resolved once through FileNames.getPicturesDir and is shared by every entry.
	 */
	public void movePhotos(Context context, File photoExportDir, String subDirName, Map<String, Map<String, String>> serverPhotoMap) {
		if (serverPhotoMap != null && !serverPhotoMap.isEmpty()) {
			File photoSourceDir = FileNames.getPicturesDir(context, subDirName);

			// All four conditions must hold before any photo is moved; otherwise the else branch
			// only logs.
			if (photoSourceDir != null && photoSourceDir.exists() && photoSourceDir.canRead() && photoExportDir != null) {
				for (Map.Entry<String, Map<String, String>> objPhotoPair : serverPhotoMap.entrySet()) {
					movePhotos(objPhotoPair.getValue(), photoSourceDir, photoExportDir);
				}
			} else {
				// Looks for the first non-empty name map. If none exists, there is nothing to
				// move, so the method returns without logging an error.
				Map<String, String> localServerPhotoNamePair = null;
				Iterator<Map.Entry<String, Map<String, String>>> it = serverPhotoMap.entrySet().iterator();
				do {
					if (!it.hasNext()) return;
					localServerPhotoNamePair = it.next().getValue();
				} while (localServerPhotoNamePair == null || localServerPhotoNamePair.size() <= 0);
				// Only the first failing condition is logged, in the same order as the check
				// above.
				if (photoSourceDir == null) {
					Logger.error("could not move photos from unknown source dir for given subdir " + subDirName);
				} else if (!photoSourceDir.exists()) {
					Logger.error("could not move photos from not existing source dir " + photoSourceDir);
				} else if (!photoSourceDir.canRead()) {
					Logger.error("could not move photos from not readable source dir " + photoSourceDir);
				} else if (photoExportDir == null) {
					Logger.error("could not move photos to unknown export dir");
				}
			}
		}
	}

	@SneakyThrows
	private void checkServerModifications(List<Feature> modifiedFeatures, Map<String, String> resultServerState, String typeName,
										  Map<String, String> objectDescriptionMap, int dmlType, Context context) {
		if (modifiedFeatures == null || modifiedFeatures.size() == 0) {
			return;
		}
		String opName = getOpName(dmlType);
		if (modifiedFeatures.size() > 0 &&
				(resultServerState == null || modifiedFeatures.size() != resultServerState.size())) {
			int serverStateCount = resultServerState == null ? 0 : resultServerState.size();
			String msg = context.getString(R.string.serverMismatchMessage, modifiedFeatures.size() - serverStateCount, typeName, modifiedFeatures.size(), opName);
			Logger.error(msg);
			throw new ExchangeException(msg);
		}

		checkLocked(resultServerState, typeName, objectDescriptionMap, context);
	}

	/**
	 * Applies the same rules as getFeatureModificationType, but returns null instead of
	 * FEATURE_UNCHANGED when no rule matches.
	 */
	@Deprecated
	public static Integer getDMLOperation(Feature feature) {
		Integer dmlType = null; // initial value
		if (feature.getAttribute("_extid") == null && feature.getAttribute("_deleted") == null)
		{
			dmlType = FEATURE_INSERT;
		}
		else if (feature.getAttribute("_extid") != null && feature.getAttribute("_deleted") != null)
		{
			dmlType = FEATURE_DELETE;
		}
		else if (feature.getAttribute("_extid") != null && feature.getAttribute("_modified") != null
				&& feature.getAttribute("_deleted") == null)
		{
			dmlType = FEATURE_UPDATE;
		}
		return dmlType;
	}

	/**
	 * No _extid and no _deleted gives insert. _extid together with _deleted gives delete. _extid
	 * with _modified and without _deleted gives update. Any other combination stays
	 * FEATURE_UNCHANGED, for example an _extid with neither flag, or _deleted without an _extid.
	 */
	public static int getFeatureModificationType(Feature feature) {
		int modificationType = FEATURE_UNCHANGED; // initial value
		if (feature.getAttribute("_extid") == null && feature.getAttribute("_deleted") == null)
		{
			modificationType = FEATURE_INSERT;
		}
		else if (feature.getAttribute("_extid") != null && feature.getAttribute("_deleted") != null)
		{
			modificationType = FEATURE_DELETE;
		}
		else if (feature.getAttribute("_extid") != null && feature.getAttribute("_modified") != null
				&& feature.getAttribute("_deleted") == null)
		{
			modificationType = FEATURE_UPDATE;
		}
		return modificationType;
	}

	/**
	 * Gives a readable name for a modification code, used in the mismatch message.
	 * FEATURE_UNCHANGED and any other code yield "unknown dml type" followed by the code.
	 */
	private String getOpName(int dmlOp) {
		String opName = "unknown dml type " + dmlOp;
		if (dmlOp == FEATURE_INSERT) {
			opName = "Insert";
		} else if (dmlOp == FEATURE_UPDATE) {
			opName = "Update";
		} else if (dmlOp == FEATURE_DELETE) {
			opName = "Delete";
		}
		return opName;
	}

	/**
	 * Reads every feature of type fcPath for the module and structure, requesting only the
	 * "active" attribute. It stores their local ids as integers under fcPath in idListMap. The put
	 * happens only after the whole loop, so if reading fails or any id is not numeric, the method
	 * logs, returns false and leaves idListMap unchanged.
	 */
	public boolean addIdList(Map<String, List<Integer>> idListMap, String fcPath, SessionClient sessionClient, Integer moduleKey,
							 Integer structureKey, ExchangeClient exchangeClient) {
		boolean success = false;
		FeatureRequest featureRequest = new FeatureRequest();
		featureRequest.setTypeName(fcPath);
		featureRequest.setModuleKey(moduleKey);
		featureRequest.setStructureKey(structureKey);
		featureRequest.setAttributes(new String[]{"active"});
		try {
			FeatureIterator featureIt = exchangeClient.readFeatures(sessionClient, featureRequest, null);
			List<Integer> idList = new ArrayList<Integer>();
			while (featureIt.hasNext()) {
				idList.add(Integer.valueOf(FeatureAttributes.getLocalId(featureIt.next())));
			}
			idListMap.put(fcPath, idList);
			success = true;
		} catch (Exception e) {
			Logger.error("export - add " + fcPath + " ids to list: " +  e.getMessage());
		}

		return success;
	}

	/**
	 * Validates the server result for deleted features through checkServerModifications.
	 */
	public void checkDeletes(List<Feature> modifiedFeatures, Map<String, String> resultServerState, String typeName,
							 Map<String, String> objectDescriptionMap, Context context) {
		checkServerModifications(modifiedFeatures, resultServerState, typeName, objectDescriptionMap, FEATURE_DELETE, context);
	}

	/**
	 * Validates the server result for inserted features through checkServerModifications.
	 */
	public void checkInserts(List<Feature> modifiedFeatures, Map<String, String> resultServerState, String typeName,
			Map<String, String> objectDescriptionMap, Context context) {
		checkServerModifications(modifiedFeatures, resultServerState, typeName, objectDescriptionMap, FEATURE_INSERT, context);
	}

	/**
	 * Clears the foreign key fkName and returns false when its value is not among the ids that
	 * addIdList stored for fcPath. A null key counts as valid. idListMap must already hold an
	 * entry for fcPath, and the attribute must be an Integer, or the call throws.
	 */
	public boolean checkListId(Map<String, List<Integer>> idListMap, String fcPath, String fkName, Feature feature) {
		Integer fk = (Integer) feature.getAttribute(fkName);
		if (fk != null && !idListMap.get(fcPath).contains(fk)) {
			feature.setAttribute(fkName, null);
			return false;
		}
		return true;
	}

	/**
	 * Checks pairs of id and state values to contain the state "locked".
	 * If a pair is set to "locked", a LockedRecordException is thrown.
	 * objectDesctiptionMap can be used for more detailed exception messages using more information variabes on the map entries whose keys are the ids.
	 */
	public void checkLocked(Map<String, String> resultServerState, String typeName, Map<String, String> objectDescriptionMap, Context context)
			throws LockedRecordException {
		// Stops at the first locked entry in map iteration order, so only one id is reported. Use
		// checkLockedAll to collect all of them.
		if (resultServerState == null || resultServerState.size() == 0) return;

		// receive values
		for (Entry<String, String> serverStateEntry : resultServerState.entrySet()) {
			// notify and log if locked
			if (LOCKED.equals(serverStateEntry.getValue())) {
				String id = serverStateEntry.getKey();
				String typeExtension = "";
				if (objectDescriptionMap != null && objectDescriptionMap.get(id) != null) {
					typeExtension = " " + objectDescriptionMap.get(id);
				}
				throw new LockedRecordException(typeName + typeExtension + "  (id " + id + ") " + context.getString(R.string.lockedSuffix));
			}
		}
	}

	/**
	 * Checks pairs of feature id and state values to contain the state "locked".
	 * objectDesctiptionMap can be used for more detailed exception messages using more information variabes on map entries with the keys as ids.
	 * Returns a map of ids and LockedRecordExceptions for each found "locked" state
	 */
	public Map<String, LockedRecordException> checkLockedAll(Map<String, String> resultServerState, String typeName, Map<String, String> objectDescriptionMap, Activity activity) {
		// Returns an empty map rather than null for absent input, so the result can be iterated
		// directly.
		if (resultServerState == null || resultServerState.size() == 0) {
			return new HashMap<String, LockedRecordException>(0);
		}

		// receive values
		Set<Entry<String, String>> stateEntries = resultServerState.entrySet();
		Map<String, LockedRecordException> errorMap = new HashMap<String, LockedRecordException>();
		for (Entry<String, String> serverStateEntry : stateEntries) {
			// notify and log if locked
			if (LOCKED.equals(serverStateEntry.getValue())) {
				String id = serverStateEntry.getKey();
				String typeExtension = "";
				if (objectDescriptionMap != null && objectDescriptionMap.get(id) != null) {
					typeExtension = " " + objectDescriptionMap.get(id);
				}
				// For example, typeName "Tree", description "Oak" and id "12" give "Tree Oak (id
				// 12) " followed by the lockedSuffix string.
				errorMap.put(id, new LockedRecordException(typeName + typeExtension + " (id " + id + ") " + activity.getString(R.string.lockedSuffix)));
			}
		}

		return errorMap;
	}

	/**
	 * Validates the server result for updated features through checkServerModifications.
	 */
	public void checkUpdates(List<Feature> modifiedFeatures, Map<String, String> resultServerState, String typeName,
							 Map<String, String> objectDescriptionMap, Context context) {
		checkServerModifications(modifiedFeatures, resultServerState, typeName, objectDescriptionMap, FEATURE_UPDATE, context);
	}

	/**
	 * Writes photoSource to photoExportTarget. An empty file fails. A file up to PHOTO_BYTES_LIMIT
	 * is copied with its date kept, or accepted as is when source and target are the same file. A
	 * larger file is decoded with subsampling, rotated by its EXIF rotation and written as JPEG at
	 * quality 80. Any exception is logged and returns false. The source is never deleted here;
	 * that is movePhoto's job.
	 */
	@Deprecated
	public boolean compressPhoto(File photoSource, File photoExportTarget) {
		try {
			long sourceBytesLength = photoSource.length();
			if (sourceBytesLength == 0) {
				return false;
			} else if (sourceBytesLength > PHOTO_BYTES_LIMIT) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A bounds-only decode reads the width and height without allocating pixels. A
				// zero or negative size means the file could not be decoded as an image.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(photoSource.getAbsolutePath(), options);
				int actualWidth = options.outWidth;
				int actualHeight = options.outHeight;
				if (actualWidth <= 0 || actualHeight <= 0) {
					return false;
				}

				// Rounds the longer side divided by 2000. For example, 4000x3000 gives 2, so the
				// decoded bitmap is 2000x1500. A longer side under 1000 rounds to 0, which
				// BitmapFactory treats like 1, so there is no subsampling.
				int scaleDivider;
				if (actualWidth > actualHeight) {
					scaleDivider = Math.round((float) actualWidth / PHOTO_LENGTH_LIMIT);
				} else {
					scaleDivider = Math.round((float) actualHeight / PHOTO_LENGTH_LIMIT);
				}
				// compress
				options.inJustDecodeBounds = false;
				options.inSampleSize = scaleDivider;
				options.inPurgeable = true;
				String filepath = photoSource.getAbsolutePath();
				int rotation = PhotoCache.readExifRotation(filepath);
				Bitmap rotatedBitmap = PhotoCache.rotateBitmap(BitmapFactory.decodeFile(filepath, options), rotation);
				FileOutputStream photoExportTargetStream = new FileOutputStream(photoExportTarget);
				rotatedBitmap.compress(CompressFormat.JPEG, 80, photoExportTargetStream);
				photoExportTargetStream.flush();
				photoExportTargetStream.close();
							
				// The source's modification time is copied to the target. Failing to set it is
				// only a warning, but a missing target makes the call fail.
				if (photoExportTarget.exists()) {
					if (!photoExportTarget.setLastModified(photoSource.lastModified())) {
						Logger.warn(photoSource.getName() + " last modified could not been set - source last modified " + 
								photoSource.lastModified() + ", new last modified " + photoExportTarget.lastModified());
					}
				} else {
					Logger.error("new moved and compressed photo " + photoSource.getName() + " does not exist afterwards");
					return false;
				}
			} else if (photoSource.equals(photoExportTarget)) {
				return true;
			} else {
				return FileNames.copyFileKeepDate(photoSource, photoExportTarget, true);
			}
			return true;
		} catch (Exception e) {
			Logger.error("could not move and compress " + photoSource.getName() + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * Replaces the last "-"-separated part of the name with newObjectId and then appends the
	 * extension returned by PhotoCache.extensionOf. For example, "tree-photo-17.jpg" with "345"
	 * becomes "tree-photo-345" plus that extension. A name without "-" becomes just the new id
	 * plus the extension.
	 */
	public String createNewPhotoName(String oldPhotoName, String newObjectId) {
		String[] oldPhotoNameElements = oldPhotoName.split("-");
		StringBuilder newNameBuilder = new StringBuilder(oldPhotoName.length() + newObjectId.length());
		// go through old name, but ignore id
		for (int oldNameIndex = 0; oldNameIndex < oldPhotoNameElements.length - 1; oldNameIndex++) {
			newNameBuilder.append(oldPhotoNameElements[oldNameIndex]).append("-");
		}
		// add new object id
		newNameBuilder.append(newObjectId);
		// add extension (e.g. .jpg)
		newNameBuilder.append(PhotoCache.extensionOf(oldPhotoName));
		return newNameBuilder.toString();
	}

	/**
	 * Builds old-to-new photo name pairs for features that have a non-empty photo name in
	 * localObjectPhotoComposition and whose id is a key in deviceServerIdMap. An insert with a
	 * non-null mapped id gets a renamed photo; an update, or an insert mapped to null, keeps the
	 * old name. The result is null for empty input and for any other operation. movePhotos(Map,
	 * File, File) accepts that null.
	 */
	public Map<String, String> createPhotonameMap(List<Feature> objectFeatureList, String localObjectPhotoComposition,
												  Map<String, String> deviceServerIdMap, Integer dmlOperation) {
		Map<String, String> localServerPhotoNamePair = null;
		if (objectFeatureList == null || objectFeatureList.size() == 0 || deviceServerIdMap == null || deviceServerIdMap.size() == 0) {
			return localServerPhotoNamePair;
		}

		if (FEATURE_INSERT.equals(dmlOperation) || FEATURE_UPDATE.equals(dmlOperation)) {
			localServerPhotoNamePair = new HashMap<String, String>();
			// collect photo name pairs
			for (Feature f : objectFeatureList) {
				String oldPhotoName = f.getString(localObjectPhotoComposition);
				String photoObjId = f.getID();
				if (oldPhotoName != null && !oldPhotoName.isEmpty()
						&& deviceServerIdMap.containsKey(photoObjId))
				{
					String newPhotoName = oldPhotoName;
					if (FEATURE_INSERT.equals(dmlOperation)) {
						if (deviceServerIdMap.get(photoObjId) != null) { // requires a new id mapping
							String newObjectId = SqlFilters.normalizeId(deviceServerIdMap.get(photoObjId));
							newPhotoName = createNewPhotoName(oldPhotoName, newObjectId);
						}
					} // else oldPhotoName is also newPhotoName
					localServerPhotoNamePair.put(oldPhotoName, newPhotoName);
				}
			}
		}  else {
			// delete and others do nothing
			Logger.error("could not create photo name map for unhandled dml operation " + dmlOperation);
		}
		return localServerPhotoNamePair;
	}

	/**
	 * Deletes the features from the last import whose ids are not in errorIdList. The imported ids
	 * come from the preferences key "de.garverex.import.last". The delegate is called once per
	 * remaining id, and the progress dialog shows the running count and the total.
	 */
	public void deleteAllExcept(RecordDeleter delegate, Activity context, FeatureProvider featureProvider, 
			String typeName, Set<Integer> errorIdList, 
			ProgressDialog progressDialog, int deletingObjectsMessageResId) {
		if (errorIdList == null || errorIdList.size() == 0) {
			Logger.warn("no error ids given for deleting imports without error");
			return;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Set<String> idStrSet = prefs.getStringSet("de.garverex.import.last", null);
		if (idStrSet == null || idStrSet.size() == 0) {
			Logger.error("could not determine last imported ids for deleting");
			return;
		}

		// A set holding only "completely" is replaced by the ids of all features of typeName
		// currently in the provider.
		if (idStrSet.size() == 1 && idStrSet.contains("completely")) {
			idStrSet = new HashSet<String>();
			FeatureIterator nonErrorFtIt = featureProvider.queryFeaturesWithOptions(context, typeName, new String[]{"_id"},
					null, null, null);
			while (nonErrorFtIt.hasNext()) {
				idStrSet.add(nonErrorFtIt.next().getID());
			}
		}
		// Having fewer stored ids than error ids is treated as inconsistent, and nothing is
		// deleted.
		if (idStrSet.size() < errorIdList.size()) {
			Logger.error("more error ids as last imported ids for deleting");
			return;
		}
		Set<Integer> nonErrorIdSet = new HashSet<Integer>(idStrSet.size() - errorIdList.size());
		for (String s : idStrSet) {
			try {
				// Each id goes through FeatureAttributes.stripNamespace before parsing. An id that
				// fails to parse is logged and skipped, so it is never deleted.
				Integer i = Integer.valueOf(FeatureAttributes.stripNamespace(s));
				if (!errorIdList.contains(i)) {
					nonErrorIdSet.add(i);
				}
			} catch (Exception e) {
				Logger.error("could not get id " + s + " as int for deleting: " + e.getMessage());
			}
		}
		int nonErrorCount = nonErrorIdSet.size();
		int count = 0;
		for (Integer id : nonErrorIdSet) {
			// The pre-increment makes the count 1-based: with 3 ids the message arguments are 1,3
			// then 2,3 then 3,3.
			UiHelper.setProgressMessageOnUi(context.getString(deletingObjectsMessageResId, ++count, nonErrorCount), context, progressDialog);
			delegate.delete(context, featureProvider, id);
		}
	}

	/**
	 * For example, "tree" yields "treeexp", then the date as yyyyMMdd, the letters "at" and the
	 * time as HHmmss, in the default time zone.
	 */
	public String getExportLogAppendix(String objectName) {
		return objectName + "exp" + new SimpleDateFormat("yyyyMMdd'at'HHmmss").format(new Date());		
	}

	/**
	 * Returns the subdirectory photoDirName under the app's external pictures directory, creating
	 * it if needed. It returns null, and logs the reason, when no external storage is mounted or
	 * the result is not a readable and writable directory.
	 */
	public File getExportPhotoDir(Context context, String photoDirName) {

		if (FileNames.isExternalStorageMounted()) {
			File photoExportSubDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photoDirName);
			// The results of mkdir and the permission calls are not used directly; the
			// accessibility check below decides the outcome.
			if (!photoExportSubDir.exists()) {
				photoExportSubDir.mkdir();
				photoExportSubDir.setReadable(true);
				photoExportSubDir.setWritable(true);
				photoExportSubDir.setExecutable(true, false);
			}
			// check accessibility
			if (photoExportSubDir.exists() && photoExportSubDir.isDirectory() && photoExportSubDir.canRead() && photoExportSubDir.canWrite()) {
				return photoExportSubDir;
			} else {
				// The first failing check wins. A directory that does not exist also fails
				// canWrite, so it is reported as not writable.
				String errorHint = "is not available"; // initial default value
				if (!photoExportSubDir.canWrite()) {
					errorHint = "is not writable";
				} else if (!photoExportSubDir.canRead()) {
					errorHint = "is not readable";
				} else if (!photoExportSubDir.isDirectory()) {
					errorHint = "is no directory";
				} else if (!photoExportSubDir.exists()) {
					errorHint = "does not exist";
				}
				Logger.error("directory for exporting photo files " + errorHint);
			}
		} else {
			Logger.error("no media mounted for exporting photo files");
		}
		return null;
	}

	/**
	 * Returns the file only when the name is non-empty and the file exists. Otherwise it returns
	 * null, with a warning if the named file is missing.
	 */
	public File getPhoto(File photoSourceDir, String localObjectPhotoName) {
		File photoSource = null;
		if (localObjectPhotoName != null && localObjectPhotoName.length() > 0) {
			photoSource = new File(photoSourceDir, localObjectPhotoName);
			if (!photoSource.exists()) {
				Logger.warn("could not read photo file " + photoSourceDir + "/" + localObjectPhotoName);
				photoSource = null;
			}
		}
		return photoSource;
	}

	/** for requirements see compressPhoto */
	public boolean movePhoto(File photoSource, File photoExportDir, String serverObjectPhotoName) {
		// Compresses or copies the source into photoExportDir under serverObjectPhotoName and
		// deletes the source only when that succeeds. A null source returns false. Otherwise the
		// result is whether the target file exists afterwards, not whether compressPhoto
		// succeeded.
		File photoExportTarget = null;
		if (photoSource != null) {
			photoExportTarget = new File(photoExportDir, serverObjectPhotoName);
			// compress photo if necessary and copy to export folder
			if (compressPhoto(photoSource, photoExportTarget)) {
				// delete photo file
				Logger.log(Level.TRACE, "moved and compressed photo " + photoSource +  " to " + photoExportDir + "/" + serverObjectPhotoName);
				photoSource.delete();
			} else {
				Logger.error("could not copy photo file");
			}
		}
		return photoExportTarget != null && photoExportTarget.exists();
	}

	/**
	 * Replaces the device id held in referenceAttributeName with the mapped server id, passed
	 * through SqlFilters.normalizeId and stored as an Integer. Returns true only when a
	 * replacement happened. A null feature, an empty map, an unset attribute, an unmapped id or a
	 * null server id leaves the feature unchanged and returns false. A server id that does not
	 * parse as an integer throws.
	 */
	public boolean replaceReferenceId(Feature f, String referenceAttributeName, Map<String, String> deviceServerIdMap) {
		if (f != null && deviceServerIdMap != null && deviceServerIdMap.size() != 0) {
			Object oldFKValue = f.getAttribute(referenceAttributeName);
			String oldParentId = oldFKValue != null ? oldFKValue.toString() : null;
			if (oldParentId != null && deviceServerIdMap.containsKey(oldParentId)) {
				String newParentId = deviceServerIdMap.get(oldParentId);
				if (newParentId != null) {
					f.setAttribute(referenceAttributeName, Integer.valueOf(SqlFilters.normalizeId(newParentId)));
                    return true;
				}
			}
		}
		return false;
	}
}
