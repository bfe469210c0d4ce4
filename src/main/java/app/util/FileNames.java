package app.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.os.FileUtils;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import logging.Logger;
import de.garverex.android.map.R;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;

import de.garverex.riwajump.model.TaskModel;
import org.apache.http.util.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;

public class FileNames {

	/**
	 * Runs of newline, tab, carriage return and the characters ? > < | : * are replaced by a
	 * single space each, so "a::b" becomes "a b". Slashes are not matched and pass through
	 * unchanged.
	 */
	private final static Pattern INVALID_NAME_CHARS = Pattern.compile("[\n\t\r?><|:*]+");

	public static String sanitizeFileName(String name) {
		return name != null ? INVALID_NAME_CHARS.matcher(name).replaceAll(" ") : null;
	}

	public static File saveModel(Context c, File basedir, String filename, TaskModel model) {
		final String modelFileName = toSerName(filename);
		ObjectOutputStream of = null;
		File modelFile = new File(basedir, modelFileName);
		try {
			// An existing model file is renamed to "<name>.ser.backup" before writing, so one
			// previous version survives a failed write. Any older backup is deleted first because
			// renameTo onto an existing file may fail.
			if (modelFile.exists()) {
				String oldBackupFileName = modelFile.getName() + ".backup";
				File oldBackupFile = new File(basedir, oldBackupFileName);
				if (oldBackupFile.exists())
					oldBackupFile.delete();
				File oldModelFile = new File(basedir, modelFile.getName());
				oldModelFile.renameTo(new File(basedir, oldBackupFileName));
			}
			// If opening or writing throws, the warning is logged and the method returns null, since
			// the target File may be missing or partly written.
			of = new ObjectOutputStream(new FileOutputStream(modelFile));
			of.writeObject(model);
		} catch (IOException e) {
			Logger.warn("could not serialize " + filename + ": " + e.getMessage());
			return null;
		} finally {
			IOUtils.closeQuietly(of);
		}

		return modelFile;
	}

	public static String toJmpName(String modelName) {
		return modelName + ".jmp";
	}

	/**
	 * Appends ".ser" only when it is not already there, so "a" and "a.ser" both give "a.ser". A
	 * null name throws.
	 */
	public static String toSerName(String modelName) {
		if (!modelName.endsWith(".ser"))
			modelName += ".ser";
		return modelName;
	}

	/**
	 * Uses external app storage when it is mounted and internal files storage otherwise, so the
	 * returned directory can change between calls.
	 */
	public static File getAppFilesDir(Context c) {
		return getFilesDirOrExternal(c, isExternalStorageMounted());
	}

	public static File getFilesDirOrExternal(Context c, boolean external) {
		return external ? c.getExternalFilesDir(null) : c.getFilesDir();
	}

	@Deprecated
	public static File getPodcastsDir(Context c, String subdir) {
		// Callers must handle either location, because without mounted storage the podcast
		// subfolder falls back to the internal files directory.
		if (isExternalStorageMounted()) {
			return subdir == null ? c.getExternalFilesDir(Environment.DIRECTORY_PODCASTS) : new File(c.getExternalFilesDir(Environment.DIRECTORY_PODCASTS), subdir);
		} else {
			return subdir == null ? c.getFilesDir() : new File(c.getFilesDir(), subdir);
		}
	}

	/**
	 * Returns null when external storage is not mounted, since there is no internal fallback here.
	 */
	public static File getPicturesDir(Context c, String subdir) {
		if (isExternalStorageMounted()) {
			return subdir == null ? c.getExternalFilesDir(Environment.DIRECTORY_PICTURES) : new File(c.getExternalFilesDir(Environment.DIRECTORY_PICTURES), subdir);
		} else {
			return null;
		}
	}

	public static File getRemovableStorageDir(final Context c) {
		// The mount check covers only primary storage. Entries in getExternalFilesDirs may be null
		// for volumes that are not available, hence the per-entry check.
		if (!isExternalStorageMounted())
			return null;

		final File[] files = c.getExternalFilesDirs(null);
		// Return the first removable drive
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (file != null && Environment.isExternalStorageRemovable(file)) {
					return file;
				}
			}
		}
		return null;
	}

	public static File[] getExternalFilesDirs(final Context c, final String subdir) {
		return c.getExternalFilesDirs(subdir);
	}

	public static boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	@SuppressLint("SetWorldReadable")
	public static File copyAssetToFile(Context c, String assetName, boolean stickyFiles) {
		File assetSrc = null;

		AssetManager assetManager = c.getAssets();
		// With stickyFiles the asset goes to external app storage, otherwise to internal storage.
		File baseDir = getFilesDirOrExternal(c, stickyFiles);
		assetSrc = new File(baseDir, assetName);
		InputStream in = null;
		OutputStream out = null;
		try {
			in = assetManager.open(assetName);
			out = new FileOutputStream(assetSrc);
			copyStream(in, out);
			// The file is made readable and executable for all users so other apps can open it by
			// path.
			assetSrc.setReadable(true, false);
			assetSrc.setExecutable(true, false);
		} catch (IOException e) {
			Logger.error("could not create file " + assetName + " from assets: " + e.getMessage());
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.flush();
					out.close();
				}
			} catch (IOException e) {
			}
		}
		// The File is returned even when the copy failed, so callers cannot rely on it existing.
		return assetSrc;
	}

	@SuppressLint("SetWorldReadable")
	public static void copySymbolAssets(Context c, Integer ref, boolean stickyFiles) {
		// Each file under the "symbols" asset folder is copied as "<ref>.<name>"; with ref 7,
		// "a.svg" becomes "7.a.svg". A null ref gives the prefix "null.".
		String[] apkMaskfiles = null;

		AssetManager assetManager = c.getAssets();
		try {
			apkMaskfiles = assetManager.list("symbols");
		} catch (IOException e) {
			Logger.error("could not list svg files from assets");
			return;
		}

		FileOutputStream out = null;
		File symbolDir = new File(getFilesDirOrExternal(c, stickyFiles), "symbols");
		symbolDir.mkdirs();
		// The directory must be world-readable and executable before other apps can reach the
		// files inside it by path.
		symbolDir.setReadable(true, false);
		symbolDir.setExecutable(true, false);

		for (String fname : apkMaskfiles) {
			out = null;
			InputStream in = null;
			File outSrc = null;
			String targetFname = ref + "." + fname;
			try {
				in = assetManager.open("symbols" + File.separator + fname);
				outSrc = new File(symbolDir, targetFname);
				out = new FileOutputStream(outSrc);
				copyStream(in, out);
				outSrc.setReadable(true, false);
			} catch (IOException e) {
				Logger.error("could not copy svg " + fname + " from assets: " + e.getMessage());
			}
		}
	}

	/**
	 * Closes both streams whether or not the copy succeeds, so callers must not reuse them
	 * afterwards. Errors from closing are ignored.
	 */
	private static void copyStream(InputStream in, OutputStream out) throws IOException {

		try {
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.flush();
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}

	public static boolean copyFile(File src, File dst) {
		return copyFileKeepDate(src, dst, false);
	}

	public static boolean copyFileKeepDate(File src, File dst, boolean keepDate) {
		boolean success = false;

		FileInputStream in = null;
		FileOutputStream out = null;

		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			copyStream(in, out);
			success = true;
		} catch (IOException e) {
			Logger.error("could not copy file " + src.getPath() + "/" + src.getName() + " to " + dst.getPath() + "/" + dst.getName() + ": " + e.getMessage());
		} finally {
			// The date is copied even after a failed copy, because this runs in finally whenever
			// dst exists.
			if (keepDate) {
				if (!dst.setLastModified(src.lastModified())) {
					Logger.warn("could not copy original date from " + src.getPath() + " and set it to " + dst.getPath());
				}
			}
		}
		return success;
	}

	private static void copyFileToUri(ContentResolver resolver, Uri uri, File file) {
		try (InputStream in = new FileInputStream(file);
				ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "w");
				FileOutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pfd)
		) {
			// The pfd is closed by the try-with-resources and by its AutoCloseOutputStream. Errors
			// are passed to the caller as an UncheckedIOException.
			FileUtils.copy(in, out);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	/**
	 * Extracts the whole archive into the folder named by targetDir. The password is applied only
	 * when the archive reports itself as encrypted.
	 */
	public static String extractZip(String zipPath, String targetDir, String password) throws ZipException, CloneNotSupportedException {
		ZipFile zarch = new ZipFile(zipPath);
		if (!TextUtils.isEmpty(password) && zarch.isEncrypted()) {
			zarch.setPassword(password);
		}
		zarch.extractAll(targetDir);
		return targetDir;
	}

	public static long bytesToMegabytes(long bytes) {
		// Integer division truncates, so 1,572,864 bytes gives 1 and anything below 1 MiB gives 0.
		return bytes / 1024 / 1024;
	}

	public static Uri getFileProviderUri(Context c, File file) {
		return FileProvider.getUriForFile(c, c.getString(R.string.fileProviderAuthority, c.getPackageName()), file);
	}

	private static void addPathMetadata(final Set<String> ignore, final FileMetadataHeaders headers, DateTimeFormatter formatter, final List<Map<String, String>> pathMetadata, Path p) {
		// The ignore set is matched against the bare file name, so it skips that name at any
		// depth. A metadata failure on one path drops only that entry.
		if (!ignore.contains(p.getFileName().toString())) {
			try {
				LinkedHashMap<String,String> fileMeta = new LinkedHashMap<>();
				putFileMetadata(fileMeta, headers, p, formatter);
				pathMetadata.add(fileMeta);
			} catch (IOException e) {
				Logger.error(e);
			};
		}
	}

	private static void putFileMetadata(Map<String, String> map, FileMetadataHeaders headers, Path path, DateTimeFormatter formatter) throws IOException {
		map.put(headers.getFilename(), path.getFileName().toString());
		// Directories get empty date columns so every row has the same keys.
		if (Files.isDirectory(path)) {
			map.put(headers.getDateCreated(), "");
			map.put(headers.getDateModified(), "");
			map.put(headers.getDateReferencing(), "");
		} else {
			BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);
			String creationTime = formatter.format(attrs.creationTime().toInstant());
			map.put(headers.getDateCreated(), creationTime);
			String modifiedTime = formatter.format(attrs.lastModifiedTime().toInstant());
			map.put(headers.getDateModified(), modifiedTime);
			// The reference date is read from the EXIF image description and may be null for files
			// that carry none.
			ExifInterface exif = new ExifInterface(path.toFile());
			String referenceTime = exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION);
			map.put(headers.getDateReferencing(), referenceTime);
		}
	}

	public static List<Map<String, String>> collectFileMetadata(FileMetadataHeaders headers, ArrayList<String> files, Set<String> ignore, String noneFoundMsg) {
		List<Map<String, String>> pathMetadata = new ArrayList<>();
		// A regular file stands for its whole parent directory, so two files in one folder walk
		// that folder twice. After each walk a row with an empty filename is added as a separator.
		for (String path : files) {
			File file = new File(path);
			if (file.exists()) {
				if (!file.isDirectory()) {
					file = file.getParentFile();
				}
				if (file != null) {
					pathMetadata.addAll(walkFileMetadata(headers, file, ignore));
					pathMetadata.add(PairMaps.pairMap(headers.getFilename(), ""));
				}
			}
		}
		// With no rows at all, a single row keyed by the message is returned, so the result is
		// never empty.
		if (pathMetadata.isEmpty()) {
			pathMetadata.add(PairMapsAlt.pairMap(noneFoundMsg, ""));
		}
		return pathMetadata;
	}

	public static List<Map<String, String>> walkFileMetadata(final FileMetadataHeaders headers, File rootFile, final Set<String> ignore) {
		List<Map<String, String>> pathMetadata = new ArrayList<>();
		// Times are formatted in the device zone, for example 03.04.2024 14:05:09. The walk
		// includes the root itself.
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss").withZone(ZoneId.systemDefault());
		try (Stream<Path> walk = Files.walk(rootFile.toPath())) {
			walk.forEach(p -> {
				addPathMetadata(ignore, headers, formatter, pathMetadata, p);
			});
		} catch (IOException e) {
			Logger.error(e);
		}
		return pathMetadata;
	}

	// Walks up the parents of the file and returns the path of the first one ending with the suffix
	public static String findParentPathEndingWith(File file, String suffix) {
		// The starting file is never tested itself, only its ancestors. Matching is on the raw
		// absolute path, so suffix "data" also matches ".../mydata".
		while (file.getParentFile() != null) {
			file = file.getParentFile();
			if (file.getAbsolutePath().endsWith(suffix)) {
				return file.getAbsolutePath();
			}
		}
		return null;
	}

	@SuppressLint("UsableSpace")
	public static long getUsableSpaceOf(File file) {
		if (file == null || !file.exists())
			return 0;

		// For a file, the space is measured on its parent directory.
		File parent = file.isDirectory() ? file : file.getParentFile();
		if (parent == null || !parent.exists() || !parent.isDirectory())
			return 0;

		return parent.getUsableSpace();
	}

	/**
	 * Recursion follows every subdirectory. A directory that cannot be listed counts as 0.
	 */
	public static long getDirectorySize(File dir) {
		if (!dir.exists())
			return 0;
		else {
			if (!dir.isDirectory())
				return dir.length();
		}

		long size = 0;

		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				size += file.isDirectory() ? getDirectorySize(file) : file.length();
			}
		}
		return size;
	}

	public static String getRestoreZipPath(Context c) {
		return getAppFilesDir(c).getAbsolutePath() + "/restore.zip";
	}

	public static String zipPaths(List<String> paths, String zipPathFileName, String baseDir, String password) throws ZipException, CloneNotSupportedException {
		ZipFile zArchive = new ZipFile(zipPathFileName);
		ZipParameters zipParam = new ZipParameters();
		// Method 8 is deflate. The numbers 99 and 1 are passed to the zip library as they stand.
		zipParam.setCompressionMethod(8);
		zipParam.setCompressionLevel(5);

		if (!TextUtils.isEmpty(password)) {
			zipParam.setEncryptFiles(true);
			zipParam.setEncryptionMethod(99);
			zipParam.setAesKeyStrength(1);
			zipParam.setPassword(password);
		}
		for (String p : paths) {
			File f = new File(p);
			if (f.isFile())
				zArchive.addFile(f, zipParam);
			else if (f.isDirectory())
				zArchive.addFolder(f, zipParam);
		}
		// Returns the archive path starting where baseDir first appears in zipPathFileName. If
		// baseDir is absent, indexOf gives -1 and substring throws.
		return zArchive.getFile().getAbsolutePath().substring(zipPathFileName.indexOf(baseDir));
	}

	public static String saveZipToDownloads(Context c, List<String> paths, String dirname, String zipfilename, String password) throws CloneNotSupportedException {
		String path = Environment.DIRECTORY_DOWNLOADS + "/" + dirname;
		Uri externalUri;
		try {
			ZipFile zArchive = new ZipFile(c.getCacheDir().getAbsolutePath() + "/" + zipfilename);
			ZipParameters zipParam = new ZipParameters();
			zipParam.setCompressionMethod(8);
			zipParam.setCompressionLevel(5);

			if (!TextUtils.isEmpty(password)) {
				zipParam.setEncryptFiles(true);
				zipParam.setEncryptionMethod(99);
				zipParam.setAesKeyStrength(1);
				zipParam.setPassword(password);
			}
			for (String p : paths) {
				File f = new File(p);
				if (f.isFile())
					zArchive.addFile(f, zipParam);
				else if (f.isDirectory())
					zArchive.addFolder(f, zipParam);
			}

			ContentValues contentValues = new ContentValues();
			contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, zipfilename);
			contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, path);
			// IS_PENDING 1 hides the entry until the copy finishes. It is then set to 0 to publish
			// it.
			contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
			// VOLUME_EXTERNAL_PRIMARY and the Downloads collection require API 29.
			Uri collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

			ContentResolver resolver = c.getContentResolver();
			externalUri = resolver.insert(collection, contentValues);
			if (externalUri != null) {
				try {
					copyFileToUri(resolver, externalUri, zArchive.getFile());
				} catch (UncheckedIOException ex) {
					resolver.delete(externalUri, null, null);
					Logger.error("could not copy the backup zip file: " + ex.getMessage());
					return null;
				}
				zArchive.getFile().delete();
				contentValues.clear();
				contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
				resolver.update(externalUri, contentValues, null, null);
			}
		} catch (ZipException e) {
			Logger.error("could not create a backup zip file: " + e.getMessage());
			return null;
		}

		// Without an inserted Uri, only the relative folder is returned and the cached zip is left
		// in place.
		return path + (externalUri != null ? "/" + externalUri.getLastPathSegment() : "");
	}

	public static void openHelpFile(Context c, String helpFileName) {
		String helpFileSuffix = c.getString(R.string.helpFileSuffix);
		String helpFileAssetName = c.getString(R.string.helpFileName) + helpFileSuffix;
		String mimeType = c.getString(R.string.helpFileMimeType);

		File filesDir = c.getFilesDir();
		File externalFilesDir = c.getExternalFilesDir(null);

		PackageManager pm = c.getPackageManager();
		String version = "";
		try {
			// "1.2 beta" gives "v1.2"; on failure the version stays empty.
			version = "v" + pm.getPackageInfo(c.getPackageName(), 0).versionName.split(" ")[0];
		} catch (Exception e) {
			// no version info
		}
		String helpFilePrefix = helpFileName;
		// The version is part of the file name, so a new app version misses the cached file and
		// recopies it.
		helpFileName = helpFileName + "-" + version + helpFileSuffix;
		File helpFile = new File(filesDir, helpFileName);
		File externalHelpFile = new File(externalFilesDir, helpFileName);

		if (!helpFile.exists()) {
			// delete help files of other versions
			String[] filesList = filesDir.list();
			if (filesList != null) {
				for (String fname : filesList) {
					// This prefix match removes every help file in filesDir, including those of
					// other languages that share the prefix.
					if (fname.startsWith(helpFilePrefix) && fname.endsWith(helpFileSuffix)) {
						File oldHelpFile = new File(filesDir, fname);
						final boolean deleted = oldHelpFile.delete();
						if (deleted) {
							Logger.debug("deleted previous help file: " + oldHelpFile.getPath());
						}
					}
				}
			}

			AssetManager assetManager = c.getAssets();
			InputStream in = null;
			OutputStream out = null;
			try {
				in = assetManager.open(helpFileAssetName);
				out = c.openFileOutput(helpFileName, Context.MODE_PRIVATE);
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} catch (IOException e) {
				Logger.error("could not create helpfile: " + e.getMessage());
			} finally {
				try {
					if (in != null) {
						in.close();
					}
					if (out != null) {
						out.flush();
						out.close();
					}
				} catch (IOException e) {
				}
			}
			// The viewer is given the external copy through the FileProvider.
			copyFile(helpFile, externalHelpFile);
		} else if (!externalHelpFile.exists()) {
			copyFile(helpFile, externalHelpFile);
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);

		intent.setDataAndType(getFileProviderUri(c, externalHelpFile), mimeType);
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (pm.queryIntentActivities(intent, 0).size() > 0)
			c.startActivity(intent);
		else
			Toast.makeText(c, R.string.noViewerAppFound, Toast.LENGTH_SHORT).show();

	}
}
