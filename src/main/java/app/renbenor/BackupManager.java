package app.renbenor;

import app.util.FileNames;

import net.lingala.zip4j.exception.ZipException;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import jsqlite.Constants;
import jsqlite.Database;
import jsqlite.SQLDump;
import jsqlite.SQLRestore;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

import de.garverex.android.map.R;

import logging.Logger;

/**
 * A class to take care of all backup related task.
 * 
 */
public class BackupManager {

	private final static String logTag = "f";

	/**
	 * Delete older database backup files and keep only the last 3 ones. SQL dump files are deleted once they are
	 * older than a period of time in ms.
	 *
	 * @return the number of deleted backups
	 */
	private static int deleteOldBackups(final Context context, final File backupDir) {

		// Running total of rows or files actually removed; a failed delete adds nothing, so the
		// returned count can be below the number of candidates.
		int count = 0;
		// 42 days
		final long timeDiff = 3628800000L;
		final long timeNow = System.currentTimeMillis();

		// From Q on, backups live in the shared Downloads collection and are reached through
		// MediaStore rows; older versions list the directory directly and ignore the context.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

			ArrayList<Uri> databaseCollection = new ArrayList<>();
			ArrayList<Uri> sqlCollection = new ArrayList<>();

			ContentResolver resolver = context.getContentResolver();
			// Sorting by DATE_ADDED ascending puts the oldest database backups first, which the
			// keep-the-last-three loop below relies on.
			Cursor cursor = resolver.query(
					MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL),
					new String[] { MediaStore.Downloads._ID, MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns.DATE_ADDED,
							MediaStore.Files.FileColumns.RELATIVE_PATH, MediaStore.Files.FileColumns.DISPLAY_NAME },
					MediaStore.Files.FileColumns.RELATIVE_PATH + " LIKE ?", new String[] { "%" + "RIWA/Backups" + "%" },
					MediaStore.Files.FileColumns.DATE_ADDED + " ASC");

			if (cursor != null) {

				int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID);
				int nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME);
				int dateIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED);

				while (cursor.moveToNext()) {

					long id = cursor.getLong(idIndex);
					String name = cursor.getString(nameIndex);
					Uri contentUri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);

					// Archive names begin with the prefix passed to archiveFiles, so "riwa_db" and
					// "riwa_sql" split the rows into database backups and SQL dumps; any other
					// name is left alone.
					if (name.startsWith("riwa_db")) {
						databaseCollection.add(contentUri);
					} else if (name.startsWith("riwa_sql")) {
						// DATE_ADDED is in seconds while currentTimeMillis is in milliseconds, so
						// it is scaled by 1000 before comparing against the 42-day limit.
						long created = cursor.getLong(dateIndex) * 1000L;
						if (timeNow - created > timeDiff) {
							sqlCollection.add(contentUri);
						}
					}
				}
				cursor.close();
			}

			// Deletes the oldest size-3 entries; with five database backups, indices 0 and 1 are
			// removed and the newest three stay.
			if (databaseCollection.size() > 3) {
				for (int i = 0; i < (databaseCollection.size() - 3); i++) {
					int res = resolver.delete(databaseCollection.get(i), null, null);
					count += res;
				}
			}

			if (!sqlCollection.isEmpty()) {
				for (Uri uri : sqlCollection) {
					int res = resolver.delete(uri, null, null);
					count += res;
				}
			}

		} else {

			// A missing or non-directory backup folder means nothing to clean, and listFiles would
			// return null anyway.
			if (!backupDir.isDirectory()) {
				return 0;
			}

			File[] dbList = backupDir.listFiles(f -> isDbBackup(f));

			int numBackups = (dbList != null) ? dbList.length : 0;

			// Delete older backup database files leaving last 3 backups.
			if (numBackups > 3) {

				// Oldest first, so the loop below removes from the old end and stops as soon as
				// three remain.
				sortByModified(dbList);

				for (File d : dbList) {
					if (d.delete()) {
						count++;
						numBackups--;
					}
					// Checked after every attempt so that a failed delete still lets the loop move
					// on to the next older file without going below three.
					if (numBackups <= 3) {
						break;
					}
				}
			}

			// sql dump files older than the time diff are deleted
			File[] dumpList = backupDir.listFiles(f -> isExpiredSqlBackup(timeNow, f));

			numBackups = (dumpList != null) ? dumpList.length : 0;
			if (numBackups > 0) {
				sortByModified(dumpList);
				for (int i = 0; i < numBackups; i++) {
					if (dumpList[i].delete()) {
						count++;
					}
				}
			}
		}

		return count;
	}

	/**
	 * Copy source file to destination file
	 *
	 * @param src - source file
	 * @param dst - destination
	 * @return true if succeeded, false otherwise
	 */
	private static boolean copyFile(final File src, final File dst) {
		// Both streams are closed by try-with-resources even when copying fails; either failure is
		// logged and reported as false instead of being thrown.
		try (InputStream in = new FileInputStream(src)) {
			try (OutputStream out = new FileOutputStream(dst)) {

				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} catch (IOException ioe) {
				Logger.error(ioe);
				return false;
			}
		} catch (IOException ioe) {
			Logger.error(ioe);
			return false;
		}
		return true;
	}

	/**
	 * Return a name formatted for backup files with current time information
	 *
	 * @param prefix - prefix for the file name
	 * @return a backup file name
	 */
	private static String buildBackupName(final String prefix) {
		Calendar c = Calendar.getInstance();
		// Minute resolution only: two backups with the same prefix in the same minute get the same
		// name.
		return prefix + "-" + DateFormatUtils.format(c, "yyyy-MM-dd-HH-mm") + ".zip";
	}

	/**
	 * Backs up the database file with the default password.
	 *
	 * @param context           - activity context
	 * @param dbFile - source file
	 * @return a backup file path or null if backup couldn't be stored
	 * @throws ZipException
	 */
	public static String backupDatabase(final Context context, final File dbFile) throws ZipException, CloneNotSupportedException {
		// Convenience overload that archives with the built-in passphrase constant.
		return backupDatabaseWithPassword(context, dbFile, "CHANGE_ME_PASSPHRASE");
	}

	/**
	 * Backs up the database file with the given password.
	 *
	 * @param context           - activity context
	 * @param dbFile - source file
	 * @param pwd - preference password
	 * @return a backup file path or null if backup couldn't be stored
	 * @throws ZipException
	 */
	public static String backupDatabaseWithPassword(final Context context, final File dbFile, String pwd) throws ZipException, CloneNotSupportedException {
		String res = null;

		// The database is first copied into the private backup directory; only when that copy
		// succeeds is the archive made, and the archive is built from the original dbFile path,
		// not from this copy.
		File backupSD = new File(context.getDir("backup", Context.MODE_PRIVATE), "riwa_db-backup.sqlite");
		if (copyFile(dbFile, backupSD)) {
			res = BackupManager.archiveFiles(context, Arrays.asList(dbFile.getAbsolutePath()), pwd, "riwa_db");
		}

		return res;
	}

	/**
	 * @param context      - activity context
	 * @param tableNames - Array of table names used in table namespace - if the array is empty all tables are dumped
	 * @param dbFile - source file
	 * @return path referencing the generated backup
	 * @throws ZipException
	 * @throws IOException
	 * @throws jsqlite.Exception
	 */
	public static String dumpTables(final Context context, final String[] tableNames, final File dbFile)
			throws ZipException, IOException, CloneNotSupportedException, jsqlite.Exception {
		// Same as dumpTablesWithPassword using the built-in passphrase constant.
		return dumpTablesWithPassword(context, tableNames, dbFile, "CHANGE_ME_PASSPHRASE");
	}

	/**
	 * @param context      - activity context
	 * @param tableNames   - Array of table names used in table namespace - if the array is empty all tables are dumped
	 * @param dbFile - source file
	 * @param pwd - preference password
	 * @return path referencing the generated backup
	 * @throws ZipException
	 * @throws IOException
	 * @throws jsqlite.Exception
	 */
	public static String dumpTablesWithPassword(final Context context, final String[] tableNames, final File dbFile, String pwd)
			throws ZipException, IOException, CloneNotSupportedException, jsqlite.Exception {
		// Fails early with a localized message rather than letting the dump open a missing file.
		if (dbFile == null || !dbFile.exists()) {
			throw new IOException(context.getString(R.string.error_database_not_found));
		}
		return dumpAndArchive(context, tableNames, dbFile, pwd, SQLDump.Types.TABLE);
	}

	/**
	 * Deletes the temporary dump directory only after the archive is confirmed complete: on Q and
	 * later, when the MediaStore row named by the last path segment is no longer pending; before
	 * Q, when the archive file exists.
	 */
	private static void deleteMediaBackup(final Context context, final File file, final String resultPath) {

		if (resultPath == null) {
			return;
		}

		// On Q and later the result is a content path whose last segment is the numeric row id; a
		// non-numeric segment would make Integer.valueOf throw.
		String[] pathArray = resultPath.split("/");
		String backupFileId = pathArray[pathArray.length - 1];

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

			ContentResolver resolver = context.getContentResolver();
			Uri contentUri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, Integer.valueOf(backupFileId));
			Cursor cursor = resolver.query(contentUri, new String[] { MediaStore.Downloads.IS_PENDING }, null, null, null);

			if (cursor != null) {

				int pendingIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads.IS_PENDING);
				if (cursor.moveToNext()) {
					int pendingStatus = cursor.getInt(pendingIndex);
					if (pendingStatus == 0) {
						try {
							FileUtils.forceDelete(file);
						} catch (Throwable e) {
							Logger.info(e.getMessage());
						}
					}
				}
				cursor.close();
			}
		} else {

			if (new File(resultPath).exists()) {
				try {
					FileUtils.forceDelete(file);
				} catch (Throwable e) {
					Logger.info(e.getMessage());
				}
			}
		}
	}

	private static void logBackupCleanup(final Context context, final File backupDir) {
		// Cleanup runs as part of the log call, so removing this line also stops old backups from
		// being deleted.
		Log.i(logTag, "Clear backup dir: " + deleteOldBackups(context, backupDir) + " backup(s) were deleted.");
	}

	/**
	 * Dumps the selected tables from a read-only open of dbFile into dump.sql, with errors in
	 * error.log, archives both and then removes the temporary dump folder.
	 */
	private static String dumpAndArchive(final Context context, final String[] tableNames,
										 final File dbFile, final String pwd, final SQLDump.Types... typeDump)
			throws ZipException, FileNotFoundException, CloneNotSupportedException, jsqlite.Exception {

		File dumpDir = new File(context.getDir("backup", Context.MODE_PRIVATE), "dump");
		if (!(dumpDir.exists())) {
			// Without the dump directory no dump can be written, so the method gives up with null
			// instead of throwing.
			if (!dumpDir.mkdir()) {
				return null;
			}
		}
		File dumpFile = new File(dumpDir, "dump.sql");
		File dumpFile_err = new File(dumpDir, "error.log");

		String result;
		Database dbBackup = new jsqlite.Database();
		try (PrintStream fis = new PrintStream(dumpFile)) {
			try (PrintStream fis_err = new PrintStream(dumpFile_err)) {
				dbBackup.open(dbFile.getAbsolutePath(), Constants.SQLITE_OPEN_READONLY);
				new SQLDump(fis, fis_err, dbBackup).dumpByNamespaceOrTableNames(tableNames, typeDump);

				StringBuilder nameDump = new StringBuilder("riwa_sql").append("-");
				// Archive name example: no tables gives "riwa_sql-dumpAll", one table "t" gives
				// "riwa_sql-t", and several starting with "t" give "riwa_sql-t-multi".
				if (tableNames == null || tableNames.length == 0)
					nameDump.append("dumpAll");
				else
					nameDump.append(tableNames.length == 1 ? tableNames[0] : String.format("%s-%s", tableNames[0], "multi"));
				// Only the first '%' is removed from the name before it is used as the archive
				// prefix.
				result = archiveFiles(context, Arrays.asList(dumpFile.getAbsolutePath(), dumpFile_err.getAbsolutePath()), pwd, nameDump.toString().replaceFirst("%", ""));

				deleteMediaBackup(context, dumpDir, result);
			}
		} finally {
			// The database is closed even when the dump or the archiving throws.
			dbBackup.close();
		}
		return result;
	}

	private static String getBackupDirPath(final Context context) {
		return FileNames.getAppFilesDir(context).getAbsolutePath();
	}

	private static boolean isDbBackup(final File f) {
		return f.getName().startsWith("riwa_db");
	}

	private static boolean isExpiredSqlBackup(final long timeNow, final File f) {
		// Same 42-day limit as in deleteOldBackups, compared here with the file's last-modified
		// time.
		return f.getName().startsWith("riwa_sql") && (timeNow - f.lastModified()) > 3628800000L;
	}

	private static int compareModified(final File a, final File b) {
		return Long.compare(a.lastModified(), b.lastModified());
	}

	/**
	 * This method is called when a backup is going to be restored.<br>
	 *
	 * @param context - activity context
	 * @return - path of the extracted restore.zip if succeeded, null otherwise
	 * @throws ZipException
	 */
	public static String restoreDatabase(final Context context) throws ZipException, CloneNotSupportedException {
		return restoreDatabaseWithPassword(context, "CHANGE_ME_PASSPHRASE");
	}

	/**
	 * This method is called when a backup is going to be restored.<br>
	 *
	 * @param context - activity context
	 * @param pwd - preference password
	 * @return - path of the extracted restore.zip if succeeded, null otherwise
	 * @throws ZipException
	 */
	public static String restoreDatabaseWithPassword(final Context context, String pwd) throws ZipException, CloneNotSupportedException {
		// Expects the archive to be named restore.zip in the app storage directory and extracts it
		// into the private database directory.
		File dbRestore = new File(getBackupDirPath(context), "restore.zip");
		return unzipFile(dbRestore, pwd, context.getDir("database", Context.MODE_PRIVATE).getAbsolutePath());
	}

	/**
	 * Restores a sql dump from a backup archive into the given database.<br>
	 *
	 * @param context - activity context
	 * @param fileName - backup file containing a sql dump
	 * @param dbFile - source file
	 * @return - path of the extracted sql file if succeeded, null otherwise
	 * @throws ZipException
	 * @throws IOException
	 * @throws jsqlite.Exception
	 */
	public static String restoreDump(final Context context, final String fileName, final File dbFile)
			throws ZipException, IOException, CloneNotSupportedException, jsqlite.Exception {
		return restoreDumpWithPassword(context, fileName, "CHANGE_ME_PASSPHRASE", dbFile);
	}

	/**
	 * Restores dump.sql from the named archive in the backup folder into dbFile, opened
	 * read-write; returns null when the archive contains no dump.sql.
	 */
	public static String restoreDumpWithPassword(final Context context, final String fileName, final String pwd, final File dbFile)
			throws ZipException, IOException, CloneNotSupportedException, jsqlite.Exception {

		// Uses the same location that archiveFiles writes to: Downloads/RIWA/Backups on Q and
		// later, the public RIWA/Backups folder before that.
		File backupDir = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "RIWA/Backups")
				: Environment.getExternalStoragePublicDirectory("RIWA/Backups");
		File zipFile = new File(backupDir, fileName);
		if (!zipFile.exists()) {
			throw new IOException(String.format("Dump file: %s not found!", zipFile.getName()));
		}

		File dumpDirCache = new File(context.getCacheDir(), "dump");
		String dumpSql = unzipFile(zipFile, pwd, dumpDirCache.getAbsolutePath());
		// The value returned by unzip is used as the folder that should contain dump.sql.
		File sqlFile = new File(dumpSql, "dump.sql");

		String result = null;
		if (sqlFile.exists()) {

			Database dbRestore = new jsqlite.Database();
			try (InputStream rs = new FileInputStream(sqlFile)) {
				dbRestore.open(dbFile.getAbsolutePath(), Constants.SQLITE_OPEN_READWRITE);
				new SQLRestore(rs, dbRestore).restore();
				result = sqlFile.getAbsolutePath();
				try {
					// The cache copy is removed only after a successful restore; a failure to
					// delete it is logged and does not change the result.
					FileUtils.forceDelete(dumpDirCache);
				} catch (Throwable e) {
					Logger.info(e.getMessage());
				}
			} finally {
				dbRestore.close();
			}
		}
		return result;
	}

	private static void sortByModified(final File[] files) {
		Arrays.sort(files, (a, b) -> compareModified(a, b));
	}

	/**
	 * Extracts the archive into the given directory.
	 *
	 * @param zipFile - archive to extract
	 * @param pwd - preference password
	 * @param dumpDir - target directory
	 * @return the extracted path, or null if the archive is missing or empty
	 * @throws ZipException
	 * @throws CloneNotSupportedException
	 */
	private static String unzipFile(final File zipFile, final String pwd, final String dumpDir)
			throws ZipException, CloneNotSupportedException {
		File backupZip = zipFile;
		// A missing or zero-length archive gives null instead of an extraction attempt.
		if (backupZip.exists() && backupZip.length() > 0)
			return FileNames.extractZip(backupZip.getAbsolutePath(), dumpDir, pwd);
		return null;
	}

	/**
	 * Archives the given files into the backup folder.
	 * Older archives will be deleted by "logBackupCleanup".
	 *
	 * @param context        - activity context
	 * @param pathFiles      - file items to archive
	 * @param pwd            - preference password
	 * @param prefixFileName - prefix of the archive name, followed by the current date/time
	 * @return - the path of the file(s) that was stored, or null if the backup folder isn't accessible
	 * @throws ZipException
	 * @throws CloneNotSupportedException
	 */
	private static String archiveFiles(final Context context, final List<String> pathFiles, final String pwd, final String prefixFileName)
			throws ZipException, CloneNotSupportedException {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

			String backupName = buildBackupName(prefixFileName);
			String zip = FileNames.saveZipToDownloads(context, pathFiles, "RIWA/Backups", backupName, pwd);

			// On Q and later cleanup goes through MediaStore, so no directory is passed.
			logBackupCleanup(context, null);
			return zip;

		} else {

			File backupDir = Environment.getExternalStoragePublicDirectory("RIWA/Backups");
			// Archives only when the folder exists or can be created and can be read; otherwise
			// the method falls through and returns null.
			if ((backupDir.exists() || backupDir.mkdirs()) && backupDir.canRead()) {

				String dstFilePath = backupDir.getAbsolutePath() + "/" + buildBackupName(prefixFileName);
				String zip = FileNames.zipPaths(pathFiles, dstFilePath, "RIWA/Backups", pwd);

				logBackupCleanup(context, backupDir);
				return zip;
			}
		}
		return null;
	}
}
