package app.renbenor;

import de.garverex.android.map.R;

import app.util.FileNames;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;

/**
 * Utility class for managing storage settings and paths.
 * <p>
 * This class provides methods for:
 * <ul>
 *   <li>Retrieving basic application storage directory</li>
 *   <li>UI component accessors for storage selection dialogs</li>
 *   <li>Path normalization and validation</li>
 *   <li>Storage option initialization</li>
 * </ul>
 * </p>
 * <p>
 * Supports multiple storage locations including:
 * <ul>
 *   <li>Default app-specific storage</li>
 *   <li>Other external storage</li>
 *   <li>Custom user-entered directories</li>
 * </ul>
 * </p>
 */
public class StorageSettings {

    /**
     * Retrieves the basic application storage directory from shared preferences.
     *
     * @param context The Android context for accessing preferences
     * @return The basic storage directory path, or null if not set
     */
	public static String getBasicDir(final Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("de.garverex.bgm.basicdir", null);
	}

    /**
     * Gets the EditText view for custom path entry.
     *
     * @param storageSelectionView The parent view containing the dialog
     * @return EditText view for custom path input
     */
	private static EditText getCustomPathEdit(View storageSelectionView) { return (EditText) storageSelectionView.findViewById(R.id.path_custom_edit); }

    /**
     * Gets the RadioButton for default storage selection.
     *
     * @param storageSelectionView The parent view containing the dialog
     * @return RadioButton for default storage option
     */
	private static RadioButton getDefaultRadio(View storageSelectionView) { return (RadioButton) storageSelectionView.findViewById(R.id.default_radio); }

    /**
     * Gets the RadioButton for custom path selection.
     *
     * @param storageSelectionView The parent view containing the dialog
     * @return RadioButton for custom path option
     */
	private static RadioButton getCustomRadio(View storageSelectionView) { return (RadioButton) storageSelectionView.findViewById(R.id.path_custom_radio); }

    /**
     * Gets the RadioButton for other storage location selection.
     *
     * @param storageSelectionView The parent view containing the dialog
     * @return RadioButton for other storage option
     */
	private static RadioButton getOtherRadio(View storageSelectionView) { return (RadioButton) storageSelectionView.findViewById(R.id.path_other_radio); }

    /**
     * Normalizes a storage path to ensure proper directory structure.
     * <p>
     * This method ensures the data directory structure follows this pattern:
     * <ul>
     *   <li>Path starts with '/'</li>
     *   <li>Path ends with the 'riwarasterdata' directory</li>
     * </ul>
     * </p>
     *
     * @param path The raw path string to normalize
     * @return Normalized path string, or null if input is invalid
     */
	public static String normalizeDataPath(String path) {
		// Null, empty or whitespace-only input gives null instead of a path.
		if (path == null || path.isEmpty() || path.trim().length() <= 0) {
			path = null;
		} else {
			if (!path.startsWith(File.separator))
				path = File.separator + path;
			// For "/sdcard/" the suffix has no leading separator, giving "/sdcard/riwarasterdata";
			// for "/sdcard" it gets one, giving the same result.
			String dataDirSuffix = !path.endsWith(File.separator) ? File.separator + "riwarasterdata" : "riwarasterdata";
			// A path that already ends in the data directory is left alone, so normalizing twice
			// changes nothing.
			if (!path.endsWith(dataDirSuffix))
				path += dataDirSuffix;
		}

		return path;
	}

    /**
     * Gets the TextView displaying the default storage path.
     *
     * @param storageSelectionView The parent view containing the dialog
     * @return TextView for default path display
     */
	private static TextView getDefaultPathView(View storageSelectionView) { return (TextView) storageSelectionView.findViewById(R.id.default_path); }

    /**
     * Gets the TextView displaying the other storage path.
     *
     * @param storageSelectionView The parent view containing the dialog
     * @return TextView for other path display
     */
	private static TextView getCustomPathView(View storageSelectionView) { return (TextView) storageSelectionView.findViewById(R.id.path_other); }

    /**
     * Gets the currently selected storage path from the dialog.
     * <p>
     * Returns the path string based on which radio button is selected:
     * <ul>
     *   <li>Default radio: returns default path TextView value</li>
     *   <li>Other radio: returns other path TextView value</li>
     *   <li>Custom radio: returns custom path EditText value</li>
     * </ul>
     * </p>
     *
     * @param storageSelectionView The parent view containing the dialog
     * @return Selected storage path string, or null if none selected
     */
	public static String getSelectedPath(View storageSelectionView) {
		RadioButton defaultRadio = getDefaultRadio(storageSelectionView), customRadio;
		TextView defaultPath = getDefaultPathView(storageSelectionView);
		RadioButton otherRadio = getOtherRadio(storageSelectionView);
		TextView otherPath = getCustomPathView(storageSelectionView);
		customRadio = getCustomRadio(storageSelectionView);

		// Radios are checked in the order default, other, custom; null means nothing is selected.
		return defaultRadio.isChecked() ? defaultPath.getText().toString()
				: otherRadio.isChecked() ? otherPath.getText().toString()
				: customRadio.isChecked() ? getCustomPathEdit(storageSelectionView).getText().toString() : null;
	}

    /**
     * Validates if a directory is usable for the application.
     * <p>
     * Checks if the directory exists, is a directory, and is readable.
     * Optionally checks if writable if writeAccess is true.
     * </p>
     *
     * @param file The directory to check (may be null)
     * @param writeAccess True to require write access, false for read-only
     * @return true if the directory is usable, false otherwise
     */
	public static boolean isUsableDirectory(File file, boolean writeAccess) { return file != null && file.exists() && file.isDirectory() && file.canRead() && (!writeAccess || file.canWrite()); }

    /**
     * Validates if a path string is a usable directory.
     *
     * @param path The path to validate (may be null or empty)
     * @param writeAccess True to require write access, false for read-only
     * @return true if the path is a usable directory, false otherwise
     */
	public static boolean isUsablePath(String path, boolean writeAccess) { return path != null && !path.isEmpty() ? isUsableDirectory(new File(path), writeAccess) : false; }

    /**
     * Initializes the storage options of the storage selection view.
     * <p>
     * This method:
     * <ul>
     *   <li>Displays default storage path if available</li>
     *   <li>Configures the other storage option</li>
     *   <li>Sets up the custom path entry and hides it</li>
     *   <li>Handles availability of storage options</li>
     * </ul>
     * </p>
     *
     * @param storageSelectionView The parent view containing the dialog
     */
	public static void initStorageOptions(View storageSelectionView) {
		Context context = storageSelectionView.getContext();
		TextView defaultPath = getDefaultPathView(storageSelectionView);
		if (FileNames.isExternalStorageMounted()) {
			File dir = context.getExternalFilesDir(null);
			defaultPath.setVisibility(View.VISIBLE);
			// Assumes getExternalFilesDir gives a directory when storage is reported available; a
			// null result would throw here.
			defaultPath.setText(dir.toString());
		} else {
			context.getFilesDir();
			defaultPath.setText(null);
			defaultPath.setVisibility(View.GONE);
		}

		final RadioButton otherRadio = getOtherRadio(storageSelectionView);
		TextView otherPath = getCustomPathView(storageSelectionView);
		File externalStorageDir = FileNames.getRemovableStorageDir(context);
		if (externalStorageDir == null) {
			otherRadio.setEnabled(false);
			// With no external storage the option stays visible but disabled and shows the reason
			// instead of a path.
			otherPath.setText(R.string.store_in_external_inaccessible);
		} else {
			otherRadio.setEnabled(true);
			otherPath.setVisibility(View.VISIBLE);
			otherPath.setText(externalStorageDir.toString());
		}

		final EditText customPathEdit = getCustomPathEdit(storageSelectionView);
		customPathEdit.setEnabled(false);

		final RadioButton customRadio = getCustomRadio(storageSelectionView);
		customRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking clears the custom path, so an old entry is not carried over when the
				// option is chosen again.
				if (!isChecked) { customPathEdit.setText(null); }
				customPathEdit.setEnabled(isChecked);
			}
		});

		// The custom option and its field are hidden whatever state was set above, so the user can
		// never select it.
		customRadio.setVisibility(View.GONE);
		customPathEdit.setVisibility(View.GONE);
	}
}
