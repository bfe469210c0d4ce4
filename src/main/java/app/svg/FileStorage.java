package app.svg;

import logging.Logger;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;

public class FileStorage {
	private static String getBaseDir(Context ctx) {
		return getStorageDir(ctx).getAbsolutePath();
	}

	public static File resolveFile(final Context ctx, final String path) {
		final String p = getBaseDir(ctx) + File.separator + path;
		final File f = new File(p);
		return f;
	}

	public static File getStorageDir(Context ctx) {
		// External files dir is used only while external storage is mounted, so the same relative
		// path can resolve to different roots over time.
		final boolean useExternal = isExternalStorageMounted();
		return chooseStorageDir(ctx, useExternal);
	}

	public static File chooseStorageDir(Context ctx, final boolean useExternal) {
		if (useExternal) {
			return ctx.getExternalFilesDir(null);
		} else {
			return ctx.getFilesDir();
		}
	}

	/**
	 * just passes all parameters over to readBytes
	 * @param ctx - context where to look
	 * @param dir - directory from context
	 * @param fname - name of file
	 * @return contents of file as a byte[]
	 */
	public static byte[] readBytesIn(Context ctx, File dir, String fname) {
		return readBytes(dir, fname);
	}

	/**
	 * reads a file as a byte array, or returns <code>null</code> if it can't be read
	 */
	public static byte[] readBytes(final File dir, final String fname) {
		final File f = new File(dir, fname);
		try {
			return org.apache.commons.io.FileUtils.readFileToByteArray(f);
		} catch (Exception e) {
			Logger.error(e);
			return null;
		}
	}

	private static boolean isWithinDir(final File base, final File file)
			throws IOException {
		// A null base falls back to the canonical working directory; the trailing separator keeps
		// "/data/files2" from matching base "/data/files".
		String basePath = (base == null ? new File("") : base)
				.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();

		return state.equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Writes file to given directory immediately and returns success info.
	 *
	 * @param subDir
	 *            sub directory in files dir, can be <code>null</code>
	 * @param filename
	 *            filename
	 * @param content
	 *            file contents
	 */
	public static boolean writeFile(Context ctx, final String subDir,
			final String filename, final byte[] content) {
		File dir = FileStorage.getStorageDir(ctx);
		if (subDir != null) {
			final File subdir = FileStorage.resolveFile(ctx, subDir);
			subdir.mkdirs();
			dir = subdir;
		}
		File file;
		final String relfile;
		// Only one leading slash is stripped, so the name resolves under dir instead of the
		// filesystem root.
		if (filename.startsWith("/")) {
			relfile = filename.substring(1);
		} else {
			relfile = filename;
		}
		try {
			// Rejects names whose canonical path leaves dir, such as "../x.svg"; an IOException
			// while resolving counts as a failed write.
			if (!isWithinDir(dir, new File(dir, relfile))) {
				return false;
			}
		} catch (IOException e) {
			return false;
		}
		// check if it is in a sub folder
		final File f = new File(relfile);
		// Parent folders of a nested name like "a/b.svg" are created before the stream is opened.
		if (f.getParent() != null) {
			file = new File(dir, f.getParent());
			file.mkdirs();
			file = new File(file, f.getName());
		} else {
			file = new File(dir, relfile);
		}

		OutputStream bos = null;
		boolean error = false;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(file));
			bos.write(content);
		} catch (IOException e) {
			error = true;
		} finally {
			// Flush and close are each tried even if write failed, and any IOException among them
			// makes the method return false.
			if (bos != null) {
				try {
					bos.flush();
				} catch (IOException e) {
					error = true;
				}
				try {
					bos.close();
				} catch (IOException e) {
					error = true;
				}
			}
		}
		return !error;
	}
}
