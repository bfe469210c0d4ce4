/*
 * Manages photo files on device storage: it lays out directories of storage root, server host,
 * connection key and project id, names files from connection UUID, photo id and timestamp, and
 * downsizes JPEGs per CompressionLevel with EXIF rotation applied to the pixels. The connection
 * key comes from the ExchangePrefs identifiers, and resolveDir, getPhotoDir and
 * moveAndDeleteOldFiles all build their paths on it. Cache upkeep deletes by modification time,
 * which is why compressAndMove copies the source timestamp onto its output. The storage root is
 * cached in a static field after its first lookup, and camera and viewer intents receive
 * FileProvider URIs.
 */
package app.util;


import de.garverex.android.map.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.time.DateUtils;

import androidx.core.content.ContextCompat;
import androidx.core.os.EnvironmentCompat;
import androidx.exifinterface.media.ExifInterface;

import de.garverex.android.contentprovider.SpatialContentProvider;
import de.garverex.android.exchange.export.ConnectionInfo;
import logging.Logger;
import app.ui2.UiHelper;

public class PhotoCache {

	/**
	 * Set by the first getExternalRoot call and never cleared, so later volume changes are not
	 * picked up.
	 */
	private static File externalRoot;

	public static String stripLocalPrefix(String path) {
		return removePrefix(path, "loc:");
	}

	/**
	 * Accepts the "$del$mobile_" prefix that deleteBackupImage writes and the shorter "del:" form;
	 * path must not be null.
	 */
	public static boolean isDeleteMarker(String path) {
		return path.startsWith("$del$mobile_") || path.startsWith("del:");
	}

	public static boolean isLocalMarker(String path) {
		return path.startsWith("loc:");
	}

	/**
	 * Takes the first usable identifier: the UUID unless null or "0", then "conn" plus a positive
	 * connection id, then a positive admin id. UUID null with connection id 7 gives "conn7";
	 * connection id 0 with admin id 3 gives "3"; nothing usable gives null.
	 */
	public static String getConnectionKey(Context context, String connUuid) {
		ConnectionInfo ci = PhotoCache.buildConnectionInfo(context, connUuid);
		String key = null;
		if(!"0".equals(ci.getConnUUID())) {
			key = ci.getConnUUID();
		}
		if(key == null) {
			if(ci.getConnID() > 0) {
				key = "conn" + ci.getConnID();
			}
			if(key == null && ci.getAdminID() > 0) {
				key = String.valueOf(ci.getAdminID());
			}
		}

		return key;
	}

	/**
	 * Reads the full exif orientation state and determines the rotation angle to be
	 * applied.
	 * @param sourceFile path of source file
	 * @return rotation angle, 0, if not known or no rotation is needed
	 */
	public static int readExifRotation(String sourceFile) {
		int angle = 0;
		try {
			ExifInterface exif = new ExifInterface(sourceFile);
			int orientationAsInt = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			// Only the three pure rotation tags map to an angle; normal, mirrored and transposed
			// orientations leave 0.
			switch(orientationAsInt) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					angle = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					angle = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					angle = 270;
					break;
				default:
					break;
			}
		} catch (Exception e) {
			Logger.warn(String.format("Could not read exif data from '%s' for rotation: %s",
					sourceFile, e.getMessage()));
		}
		return angle;
	}

	/**
	 * rotates a bitmap around the angle. If angle is 0, then original bitmap is returned.
	 * @param angle the angel to which the bitmap should be rotated
	 * @return the rotated bitmap or the original bitmap. depends on angle
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int angle) {
		if(angle == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
		// The input is recycled once the rotated copy exists, so for a non-zero angle callers must
		// use only the returned bitmap.
		bitmap.recycle();
		return rotatedBitmap;
	}

	/**
	 * Returns 0 for equal timestamps. Larger values (newer files) sort first.
	 */
	private static int compareByValueDesc(Map.Entry<File, Long> s1, Map.Entry<File, Long> s2) {
		// cleanCache sorts with this, so the oldest files end up at the tail.
		return Long.compare(s2.getValue(), s1.getValue());
	}

	/**
	 * The LinkedHashMap keeps the order 4:3, 3:2, 16:9, and compressAndMove falls back to the
	 * first entry. Null yields a null map, as for ORIGINAL; another length fails enum
	 * initialization.
	 */
	private static Map<String, Integer> buildResolutionMap(int[] parameter) {
		if (parameter == null) {
			return null;
		}
		if (parameter.length != 3) {
			throw new IllegalArgumentException("invalid amount of resolution parameters");
		}

		Map<String, Integer> resolutions = new LinkedHashMap<String, Integer>();
		resolutions.put("4:3", parameter[0]);
		resolutions.put("3:2", parameter[1]);
		resolutions.put("16:9", parameter[2]);
		return Collections.unmodifiableMap(resolutions);
	}

	/**
	 * Loads the image && rotates it, if needed. also scales it down towards the requested size.
	 * @return null if loading fails
	 */
	@Deprecated
	public static Bitmap loadScaledBitmap(int width, int height, Context context, String subDir,
			String fileName) {
		if (fileName == null) {
			return null;
		}
		File storage = FileNames.getPicturesDir(context, subDir);
		if (storage == null || !storage.exists()) {
			return null;
		}
		File file = new File(storage, fileName);
		if (!file.exists()) {
			return null;
		}
		String sourceFile = file.getAbsolutePath();
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// This pass fills only outWidth and outHeight, allocating no pixels.
		BitmapFactory.decodeFile(sourceFile, o);
		int originalWidth = o.outWidth;
		int originalHeight = o.outHeight;
		// Integer division keeps both sides at or above the request: 4000x3000 for 1000x1000 gives
		// min(4, 3) = 3, which the decoder rounds down to 2. Width and height must be positive.
		int minFactor = Math.min(originalWidth / width, originalHeight / height);
		o.inJustDecodeBounds = false;
		o.inSampleSize = minFactor;
		o.inPurgeable = true;
		Bitmap bitmap = BitmapFactory.decodeFile(sourceFile, o);
		// fix orientation
		int angle = readExifRotation(sourceFile);
		try {
			// A null decode result either passes through at angle 0 or makes rotation throw and
			// falls to the return below, so a failed decode returns null.
			return rotateBitmap(bitmap, angle);
		} catch (Exception e) {
			Logger.warn("error at image rotation: " + e.getMessage());
		}
		return bitmap;
	}

	/**
	 * Divides by the gcd and puts the longer side first: 4000x3000 and 3000x4000 both give "4:3",
	 * 1920x1080 gives "16:9", 4001x3000 gives "4001:3000".
	 */
	public static String aspectRatioKey(int w, int h) {
		int r = commonDivisor(w, h);
		if (w > h) {
			return w / r + ":" + h / r;
		} else {
			return h / r + ":" + w / r;
		}
	}

	private static String removePrefix(String path, String prefix) {
		if (path == null || path.isEmpty()) {
			return path;
		}
		// replaceFirst reads the prefix as a regex; "loc:" has no special characters, so after
		// startsWith it removes exactly the leading copy.
		return path.startsWith(prefix) ? path.replaceFirst(prefix, "") : path;
	}

	/**
	 * Euclid: gcd(4000, 3000) calls gcd(3000, 1000), then gcd(1000, 0), returning 1000.
	 */
	private static int gcd(int i1, int i2) {
		if (i2 == 0) {
			return i1;
		} else {
			return gcd(i2, i1 % i2);
		}
	}

	public static int commonDivisor(int x, int y) {
		return gcd(x, y);
	}

	private static File backupFileFor(String serverFile) {
		// Replaces every ".jpg" in the path, directories included; without it the path comes back
		// unchanged.
		return new File(serverFile.replace(".jpg", ".bak"));
	}

	private static String getBaseName(String file) {
		return FilenameUtils.getBaseName(file);
	}

	public static ConnectionInfo buildConnectionInfo(Context context, String connUuid) {
		ConnectionInfo connectionInfo = new ConnectionInfo();
		connectionInfo.setAdminID(ExchangePrefs.getAdminId(context));
		connectionInfo.setConnID(ExchangePrefs.getConnectionId(context));
		connectionInfo.setConnUUID(ExchangePrefs.getConnectionUuid(context, connUuid));
		return connectionInfo;
	}

	public static String extractImageId(String imageFile) {
		try {
			// Takes the text after the last "-", cut at its first ".": "u-42-1700AtMobile.jpg"
			// gives "1700AtMobile", then "1700". Null input throws inside the try and yields null.
			String imageName = imageFile.split("-")[imageFile.split("-").length - 1].split("\\.")[0];
			if (imageName.endsWith("AtMobile")) {
				return imageName.substring(0, imageName.length() - "AtMobile".length());
			} else {
				return imageName;
			}
		} catch (Exception e) {
			Logger.error("could not determine id of image file " + imageFile);
			return null;
		}
	}

	public static File getFileFromIntent(Context context, Intent data) {
		if (data == null) {
			return null;
		}
		return getFileFromUri(context, data.getData());
	}

	public static File getFileFromUri(Context context, Uri contentUri) {
		if (contentUri == null) {
			return null;
		}
		String[] projection = {MediaStore.Images.Media.DATA};
		Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
		if (cursor == null) {
			return null;
		}
		// Only the first row's DATA column is used; the cursor is closed on both branches.
		if (cursor.moveToFirst()) {
			String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			cursor.close();
			if (path == null) {
				return null;
			}
			return new File(path);
		}
		cursor.close();
		return null;
	}

	/**
	 * extension must include its dot, as extensionOf returns it: ("u", "7", "1700", ".jpg") gives
	 * "u-7-1700.jpg".
	 */
	public static String buildFileName(String connectionUuid, String photoId, String timestamp, String extension) {
		return connectionUuid + "-" + photoId + "-" + timestamp + extension;
	}

	public static String buildMobileFileName(String connectionUuid, String photoId, String timestamp, String extension) {
		return connectionUuid + "-" + photoId + "-" + timestamp + "AtMobile" + extension;
	}
	/**
	 * The preference file maps an image base name to the deleted server image's path. Each step
	 * must succeed before the next: create the marker in subDir/connectionUuid, delete the .bak
	 * backup, then drop the entry. An existing marker, missing directory or failed delete returns
	 * false and keeps the entry.
	 */
	public static boolean deleteBackupImage(Context context, String fileName, File subDir, String connectionUuid) {
		SharedPreferences prefs = context.getSharedPreferences("_has_deleted_view_images", Context.MODE_PRIVATE);

		String key = PhotoCache.getBaseName(fileName);
		if(prefs.contains(key)) {
			String deletedImage = prefs.getString(key, "");
			if (!deletedImage.isEmpty()) {
				File backupFile = backupFileFor(deletedImage);
				if(backupFile.exists()) {
					File imageOnServer = new File(subDir, connectionUuid);
					String imageName = "$del$mobile_" + FilenameUtils.getName(deletedImage);
					File marker = new File(imageOnServer, imageName);
					try {
						if(marker.createNewFile()) {
							if (backupFile.delete()) {
								prefs.edit().remove(key).apply();
								Logger.debug("Backup file of serverimage: " + backupFile.getAbsolutePath() + " deleted successfully!");
								return true;
							} else {
								Logger.error("Unable to delete backup image!");
							}
						} else {
							Logger.error("Unable to create image file with delete marker!");
						}
					} catch (IOException e) {
						Logger.error(e.getMessage());
					}
				}
			}
		}
		return false;
	}

	public static String extensionOf(String file) {
		if (file == null) {
			return "";
		}
		// Keeps the last dot: "a.b.jpg" gives ".jpg"; a dot only in a directory name returns the
		// rest of the path.
		int index = file.lastIndexOf('.');
		if (index < 0) {
			return "";
		} else {
			return file.substring(index);
		}
	}

	public static void cleanCache(Context context, String anocid, String connectionUuid, Integer maxCacheSize, int maxDeleteBeforeDays) {
		Validate.notNull(context);
		Validate.notNull(anocid);
		Validate.notNull(connectionUuid);
		Validate.notNull(maxCacheSize);
		File cacheDir = getPhotoDir(context, anocid, connectionUuid);
		if (cacheDir.isFile()) {
			throw new IllegalArgumentException("SubDirectory parameter is a file and has to be a directory!");
		}
		// Size in MiB, compared with maxCacheSize in the same unit.
		double currentCacheSize = (double) FileUtils.sizeOfDirectory(cacheDir) / (1024 * 1024);
		// One pass only; the size is not rechecked after deleting.
		if (currentCacheSize > 0 && currentCacheSize > maxCacheSize) {
			//delete all files, which are older than the cutoff date
			Date cutoffDate = DateUtils.addDays(new Date(), maxDeleteBeforeDays);
			// A null directory filter checks only files directly in cacheDir.
			Iterator<File> filesOlderThanXdays = FileUtils.iterateFiles(cacheDir, new AgeFileFilter(cutoffDate), null);
			if (filesOlderThanXdays.hasNext()) {
				while (filesOlderThanXdays.hasNext()) {
					File deleteMe = filesOlderThanXdays.next();
					if (!deleteMe.delete()) {
						Logger.error("could not delete cached image file: " + deleteMe.getName());
					}
				}
			} else {
				//delete the half amount of files
				Map<File, Long> files = new HashMap<>();
				// Reached only when no top-level file is old enough; lists recursively, so 9 files
				// lose their 4 oldest and 1 file loses none.
				List<File> orderedFilesList = (List<File>) FileUtils.listFiles(cacheDir, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
				if (!orderedFilesList.isEmpty()) {
					for (File entry : orderedFilesList) {
						files.put(entry, entry.lastModified());
					}

					List<Map.Entry<File, Long>> entries = new LinkedList<Map.Entry<File, Long>>(files.entrySet());
					Collections.sort(entries, (o1, o2) -> {
						return compareByValueDesc(o1, o2);
					});

					int listSize = entries.size() / 2;

					// Starting at 1, entries.size() - i walks back from the oldest entry.
					for (int i = 1; i <= listSize; i++) {
						Map.Entry<File, Long> entry = entries.get(entries.size() - i);
						if (!FileUtils.deleteQuietly(entry.getKey())) {
							Logger.error("could not delete cached image file: " + entry.getKey().getName());
						}
					}
				}
			}
		}
	}

	/**
	 * Deletes all files older than the given delta of milliseconds in the given
	 * directory and all its sub-directories. will delete nothing if it is not allowed
	 * to delete it.
	 * @param directory
	 *            Directory to walk
	 * @param deletedFilesCount
	 *            Initial deleted count files
	 * @param deltaInMilli
	 *            Files modified before the result of System.currentTimeMillis() - this
	 *            value will be deleted
	 * @return total files deleted
	 */
	public static int deleteOldFiles(File directory, int deletedFilesCount, long deltaInMilli) {
		// Subdirectory counts start at 0 and are added here; directories are never removed, and
		// the cutoff is recomputed per file.
		File[] listFiles = directory.listFiles();
		if (listFiles != null) {
			for (File child : listFiles) {
				if (child.isDirectory()) {
					deletedFilesCount += deleteOldFiles(child, 0, deltaInMilli);
				} else if (child.lastModified() < System.currentTimeMillis() - deltaInMilli) {
					if (child.delete()) {
						deletedFilesCount++;
					}
				}
			}
		}
		return deletedFilesCount;
	}

	/**
	 * Neither directory is created; if fromDir is missing nothing moves, but toDir is still purged
	 * and only deletions are counted.
	 */
	public static int moveAndDeleteOldFiles(Context context, String fromSubDir, String toSubDir, String connectionUuid, long deltaInMilli) {
		File fromDir = resolveDir(context, fromSubDir, connectionUuid, false, false);
		File toDir = resolveDir(context, toSubDir, connectionUuid, false, false);
		moveAllFiles(fromDir.listFiles(), toDir);
		return deleteOldFiles(toDir, 0, deltaInMilli);
	}

	/**
	 * A name already in toDir leaves the file in place with a warning. The first IOException
	 * returns false, keeping earlier moves; an empty array returns true.
	 */
	public static boolean moveAllFiles(File[] files, File toDir) {
		if (files == null) {
			return false;
		}
		try {
			for (File file : files) {
				File compare = new File(toDir, file.getName());
				if (!compare.exists()) {
					FileUtils.moveToDirectory(file, toDir, true);
				} else {
					Logger.warn(String.format("Datei %s existiert bereits im Verzeichnis und konnte deshalb nicht verschoben werden.", file.getName()));
				}
			}
		} catch (IOException e) {
			Logger.error(e.getMessage());
			return false;
		}
		return true;
	}

	public static File getPhotoDir(Context context, String anocid, String connectionUuid) {
		File file = resolveDir(context, anocid, connectionUuid, false, true);
		return file;
	}

	public static String getExternalRoot(Context context) {
		if (externalRoot != null) {
			return externalRoot.getAbsolutePath();
		}
		// Prefers the first mounted removable volume, else the primary external files dir.
		File[] files = ContextCompat.getExternalFilesDirs(context, "");
		for (File file : files) {
			if (file != null && ("mounted".equals(EnvironmentCompat.getStorageState(file)) && Environment.isExternalStorageRemovable(file))) {
				externalRoot = file;
				return externalRoot.getAbsolutePath();
			}
		}
		externalRoot = context.getExternalFilesDir("");
		return externalRoot.getAbsolutePath();

	}

	public static String getServerHost(Context context) {
		String serverUrl = ConnectionManager.getServerUrl(context);
		if (serverUrl != null) {
			// Only the host names the directory, so scheme, port and path don't change where
			// photos go.
			return (Uri.parse(serverUrl).getHost());
		}
		return "";
	}

	/**
	 * Builds <root>/<server host>/<connection key>/<anocid>; isFileDir keeps the primary dir,
	 * otherwise the removable root is tried and a failure keeps the primary path.
	 */
	public static File resolveDir(Context context, String anocid, String connectionUuid, boolean isFileDir, boolean createIfNotExists) {
		String externalFilesDir = context.getExternalFilesDir("").getAbsolutePath();

		if (!isFileDir) {
			try {
				externalFilesDir = getExternalRoot(context);
			} catch (Exception e) {
				Logger.error(e);
			}
		}
		// Needs a usable identifier: File throws NullPointerException for a null child name.
		String connectionKey = getConnectionKey(context, connectionUuid);

		File projectDirName = new File(externalFilesDir, getServerHost(context));
		File connectionDirName = new File(projectDirName, connectionKey);
		File anocidDirName = new File(connectionDirName, anocid);
		if (createIfNotExists && !anocidDirName.exists()) {
			// wenn cache dir nicht existiert
			anocidDirName.mkdirs();
		}
		return anocidDirName;

	}

	/**
	 * Finds which identifier segment the path contains (UUID, then "conn"+id, then admin id) and
	 * replaces the directory of that name with the form chosen by offlineStatus: 1 = admin id, 2 =
	 * "conn"+id, 3 = UUID. Any other status, or status 3 without a UUID, returns null.
	 */
	public static File remapPath(File roomDir, ConnectionInfo newConnectionInfo, int offlineStatus) {

		String oldDirPath = "nothing";
		String newPath = null;
		String path = roomDir.getAbsolutePath();
		// Substring checks run in order UUID, "conn"+id, admin id; with no match oldDirPath stays
		// "nothing" and the result equals the input.
		if (newConnectionInfo.getConnUUID() != null && path.contains(newConnectionInfo.getConnUUID())) {
			oldDirPath = newConnectionInfo.getConnUUID();
		} else if (path.contains("conn" + newConnectionInfo.getConnID())) {
			oldDirPath = "conn" + newConnectionInfo.getConnID();
		} else if (path.contains(String.valueOf(newConnectionInfo.getAdminID()))) {
			oldDirPath = String.valueOf(newConnectionInfo.getAdminID());
		}
		// only a whole directory name matches, not the same digits inside another name
		String oldDir = "(?<=/)" + Pattern.quote(oldDirPath) + "(?=/|$)";

		// "/r/host/conn7/p1" with connection id 7, UUID "u1" and status 3 becomes "/r/host/u1/p1";
		// quoteReplacement keeps a dollar sign or backslash in the new name literal.
		switch (offlineStatus) {
			case 1:
				newPath = roomDir.getAbsolutePath().replaceAll(oldDir, Matcher.quoteReplacement(String.valueOf(newConnectionInfo.getAdminID())));
				break;
			case 2:
				newPath = roomDir.getAbsolutePath().replaceAll(oldDir, Matcher.quoteReplacement("conn" + newConnectionInfo.getConnID()));
				break;
			case 3:
				if (newConnectionInfo.getConnUUID() != null) {
					newPath = roomDir.getAbsolutePath().replaceAll(oldDir, Matcher.quoteReplacement(newConnectionInfo.getConnUUID()));
				}
				break;
			default:

				break;
		}
		if (newPath != null) {
			return new File(newPath);
		} else {
			return null;
		}
	}

	public static boolean compressAndMove(File source, File target, CompressionLevel parameter) {
		// File.length() is 0 for a missing file, so that case is refused too.
		if (source == null || source.length() == 0) {
			return false;
		}

		// ORIGINAL, and images at or under the limit, return true without writing target; only the
		// downscaling branch creates it.
		if (parameter.equals(CompressionLevel.ORIGINAL)) {
			return true;
			//do not reduce photo quality
		} else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(source.getAbsolutePath(), options);
			int originalWidth = options.outWidth;
			int originalHeight = options.outHeight;
			if (originalWidth <= 0 || originalHeight <= 0) {
				return false;
			}
			//given MegaPixels from compression limit parameter
			float length = originalWidth * originalHeight / 1000000F;
			// The test is strict: 4000x3000 is 12 MP, over MEDIUM's 4, with key "4:3".
			if (length > parameter.getMegapixelLimit()) {
				String aspectRatioKey = PhotoCache.aspectRatioKey(originalWidth, originalHeight);
				int targetAxis;
				if (parameter.getResolutions().containsKey(aspectRatioKey)) {
					targetAxis = parameter.getResolutions().get(aspectRatioKey);
				} else {
					//on unusual aspect ratios take the first resolution parameter
					targetAxis = parameter.getResolutions().entrySet().iterator().next().getValue();
				}
				int scale;

				// 4000 / 2272 = 1.76 rounds to 2, giving 2000x1500; LOW's 4000 / 1600 = 2.5 rounds
				// to 3, which the decoder lowers to 2.
				if (originalWidth > originalHeight) {
					//round half up
					scale = Math.round((float) originalWidth / targetAxis);
				} else {
					//round half up
					scale = Math.round((float) originalHeight / targetAxis);
				}
				options.inJustDecodeBounds = false;
				options.inSampleSize = scale;
				String sourceFile = source.getAbsolutePath();
				// Rotation goes into the pixels because the JPEG is encoded from the bitmap alone,
				// without the source's orientation tag.
				int angle = readExifRotation(sourceFile);
				Bitmap newImage = rotateBitmap(BitmapFactory.decodeFile(sourceFile, options), angle);
				try (FileOutputStream out = new FileOutputStream(target)) {
					newImage.compress(Bitmap.CompressFormat.JPEG, parameter.getJpegQuality(), out);
					if (target.exists()) {
						// Keeps cleanCache and deleteOldFiles treating the copy as old as the
						// original.
						if (!target.setLastModified(source.lastModified())) {
							String message = source.getName() + " last modified could not been set - source last modified " + source.lastModified() + ", new last modified " + target.lastModified();
							Logger.warn(message);
						}
						return true;
					} else {
						Logger.error("new moved and compressed photo " + source.getName() + " does not exist afterwards");
						return false;
					}
				} catch (Exception e) {
					Logger.error("could not move and compress " + source.getName() + ": " + e.getMessage());
					return false;
				}
			} else {
				//no compression needed
				return true;
			}
		}
	}

	public static void viewImage(Activity activity, String subDir, String filename) {
		//empty
		if (filename == null || filename.length() == 0) {
			return;
		}

		File storage = FileNames.getPicturesDir(activity, subDir);
		if (storage == null) {
			return;
		}
		File file = new File(storage, filename);
		if (!file.exists()) {
			return;
		}

		// Every call copies to the same temp name in the pictures root, overwriting the previous
		// copy; the viewer gets only that copy with a read grant.
		File cacheDir = FileNames.getPicturesDir(activity, null);
		File tmparkFile = new File(cacheDir, SpatialContentProvider.tempFileName + extensionOf(filename));
		if (!FileNames.copyFile(file, tmparkFile)) {
			return;
		}
		if (!tmparkFile.exists()) {
			return;
		}
		// preserve last modified from original image
		tmparkFile.setLastModified(file.lastModified());
		Uri data = FileNames.getFileProviderUri(activity, tmparkFile);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		String type = mime.hasExtension(MimeTypeMap.getFileExtensionFromUrl(data.toString()))
				? mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(data.toString()))
				: "image/*";
		intent.setDataAndType(data, type);

		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(intent);
	}

	/**
	 * Returns false after a toast for no camera, no capture app or no folder; only the system
	 * intent is checked for a handler. The file isn't created here; its URI goes in EXTRA_OUTPUT
	 * and the result returns under intentId.
	 */
	public static boolean startCameraCapture(Activity activity, int intentId, String imageFolder, String imageName, Class<?> capClass) {
		PackageManager packageManager = activity.getPackageManager();
		if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
			UiHelper.showShortToastRes(activity, R.string.no_camera_feature);
			return false;
		}

		Intent intent;
		if (capClass != null) {
			intent = new Intent(activity, capClass);
		} else {
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
				UiHelper.showShortToastRes(activity, R.string.no_camera_app);
				return false;
			}
		}

		File storage = FileNames.getPicturesDir(activity, imageFolder);
		if (storage == null) {
			UiHelper.showShortToastRes(activity, R.string.no_storage_dir);
			return false;
		}
		File file;
		try {
			if (!storage.exists() && !storage.mkdirs()) {
				UiHelper.showShortToastRes(activity, R.string.cannot_create_dir);
				return false;
			}
			file = new File(storage, imageName);
		} catch (Exception e) {
			UiHelper.showShortToastRes(activity, R.string.cannot_create_temp_file);
			Logger.error("could not create temp picture file " + storage + File.separator + imageName + " "
					+ e.getLocalizedMessage());
			return false;
		}
		Uri uri = FileNames.getFileProviderUri(activity, file);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivityForResult(intent, intentId);
		return true;
	}

	/**
	 * Each level holds a strict megapixel threshold, long-side targets for 4:3, 3:2 and 16:9, and
	 * a JPEG quality; ORIGINAL's null map is never read.
	 */
	public static enum CompressionLevel {
		LOW(2F, new int[]{1600, 1756, 1920}, 70),
		MEDIUM(4F, new int[]{2272, 2400, 2560}, 75),
		HIGH(8F, new int[]{3264, 3264, 3840}, 80),
		ORIGINAL(0F, null, 100);

		private final float megapixelLimit;
		private final Map<String, Integer> resolutions;
		private final int jpegQuality;

		private CompressionLevel(float megapixel, int[] resolutions, int jpegQuality) {
			this.megapixelLimit = megapixel;
			this.resolutions = buildResolutionMap(resolutions);
			this.jpegQuality = jpegQuality;
		}

		public Map<String, Integer> getResolutions() {
			return resolutions;
		}

		public int getJpegQuality() {
			return jpegQuality;
		}

		public float getMegapixelLimit() {
			return megapixelLimit;
		}

	}
}
