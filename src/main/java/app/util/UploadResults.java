/*
 * Deprecated upload helpers: two toggle the read-only feature database, only when the project is
 * offline or import is enabled, and uploadFile maps the exchange client's result code to localized
 * errors keyed by file name.
 */
package app.util;


import de.garverex.android.map.R;
import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import de.garverex.android.exchange.export.ConnectionInfo;
import app.feature2.ExchangeClient;
import app.feature2.FeatureProvider;
import logging.Logger;
@Deprecated
public class UploadResults {
	public static void clearLocalPhotos(Context context, String anocid) {
		// resetPhotoStore reopens under the same condition.
		if (ConnectionManager.isOffline(context, anocid) || ConnectionManager.isImportEnabled(context)) {
			FeatureProvider.closeReadOnlyDb(context);
		}
	}

	public static void resetPhotoStore(Context context, String anocid) {
		if (ConnectionManager.isOffline(context, anocid) || ConnectionManager.isImportEnabled(context)) {
			FeatureProvider.openReadOnlyDb(context);
		}
	}

	/**
	 * An empty map means success; codes 1, 2 and 3 and others each map to their message, and
	 * exceptions to upload_failed. photo must be non-null, as its name is read before the try.
	 */
	public static Map<String, String> uploadFile(Context context, ExchangeClient ec, File photo, ConnectionInfo ci,
			String anocid, boolean deleteFile) {
		String file = photo.getName();

		Map<String, String> errorResults = new HashMap<>();
		try {

			int resultCode = ec.uploadFile(ci, anocid, file, photo);

			if (resultCode == 0) {
				// Deletes only on success when requested; a failed delete is still reported.
				if(deleteFile && !photo.delete()) {
					Logger.error("could not delete file " + file);
					errorResults.put(file, context.getString(R.string.could_not_delete_file));
				}
			} else if (resultCode == 1) {
				Logger.error("quota limit exceeded");
				errorResults.put(file, context.getString(R.string.quota_limit_exceeded));
			} else if (resultCode == 2) {
				Logger.error("no write permission");
				errorResults.put(file, context.getString(R.string.no_write_permission));
			} else if (resultCode == 3) {
				Logger.error("referencing data unknown ");
				Logger.debug(file);
				errorResults.put(file, context.getString(R.string.referencing_data_unknown));
			} else {
				Logger.error("unknown error");
				Logger.debug(file);
				errorResults.put(file, context.getString(R.string.unknown_upload_error));
			}
		} catch (Exception e) {
			Logger.error("upload file " + file + ": " + e.getMessage());
			errorResults.put(file, context.getString(R.string.upload_failed) + ": " + e.getLocalizedMessage());
		}
		return errorResults;
	}

}
