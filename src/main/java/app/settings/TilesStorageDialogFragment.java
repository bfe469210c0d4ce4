/*
 * Lets the user pick a directory for the tile cache and, when an old one exists, moves its
 * contents there before saving the new path. onBindDialogView keeps the view and preference,
 * onClick records the pressed button, and onDialogClosed dismisses, which leads to onDismiss. That
 * method shows a blocking progress dialog and runs an AsyncTask that checks and moves off the main
 * thread, only after the positive button. The task then refreshes the summary and toasts any error
 * text.
 */
package app.settings;

import de.garverex.android.map.R;

import app.renbenor.StorageSettings;
import app.ui2.UiHelper;

import logging.Logger;
import org.tinylog.Level;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.preference.PreferenceDialogFragmentCompat;

import de.garverex.android.map.ui.plugins.preferences.TilesOfflineStoragePreference;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Dialog for setting the storage directory for the tiles cache.
 */
public class TilesStorageDialogFragment extends PreferenceDialogFragmentCompat {

    /**
     * Set in onBindDialogView when the bound preference has this type; it supplies the old path
     * and stores the new one.
     */
    private TilesOfflineStoragePreference tilesStoragePreference;

    /**
     * Kept so the background check can read the selected path from the storage options.
     */
    private View rootView;

    /**
     * The last button pressed; it stays 0 when the dialog closes without a button, which skips
     * validation.
     */
    private int selectedWhich;

    public TilesStorageDialogFragment() {
    }

    public static TilesStorageDialogFragment newInstance(final String key) {
        final TilesStorageDialogFragment fragment = new TilesStorageDialogFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("key", key);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {

        super.onClick(dialog, which);

        // DialogInterface.BUTTON_POSITIVE is -1, the value that onDismiss checks before applying
        // the choice.
        selectedWhich = which;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {

        super.onDismiss(dialog);

        final Context context = getContext();

        final ProgressDialog progressDialog;

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getContext().getString(R.string.ProgressPleaseWaitWithEllipsis));
        // Not cancelable, so the settings stay blocked while files may be moving.
        progressDialog.setCancelable(false);
        progressDialog.show();

        final AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(final Object[] objects) {

                // Only the positive button (-1) triggers the check and move; any other close
                // returns null and changes nothing.
                if (getSelectedWhich(TilesStorageDialogFragment.this) == -1) {
                    return validateStorageDirectoryFor(
                            TilesStorageDialogFragment.this,
                            context);
                }

                return null;
            }

            @Override
            protected void onPostExecute(final Object result) {

                // Dismissing can throw once its window is no longer attached; that is ignored so
                // the summary and toast still run.
                try {
                    progressDialog.dismiss();
                } catch (final Exception e) {
                }

                final TilesOfflineStoragePreference storagePreference = getStoragePreference(TilesStorageDialogFragment.this);

                // The summary is refreshed from getParentFragmentManager() whether validation succeeded or not.
                storagePreference.setSummary(storagePreference.getSummary());

                if (result != null) {
                    UiHelper.showShortToastText(context, result.toString());
                }
            }
        };

        task.execute();
    }

    @Override
    protected void onBindDialogView(final View view) {

        super.onBindDialogView(view);

        rootView = view;

        // initialize from the given preference
        if (getPreference() instanceof TilesOfflineStoragePreference) {
            tilesStoragePreference = (TilesOfflineStoragePreference) getPreference();
        }

        StorageSettings.initStorageOptions(view);
    }

    @Override
    public void onDialogClosed(final boolean positiveResult) {
        // Dismissing here sends every close, positive or not, through onDismiss.
        dismiss();
    }

    /**
     * The checks run in order, and the first failure returns its message. A selection must exist,
     * its normalized path must be non-empty and its parent directory must exist, and the target is
     * then created if missing. Only after that is an existing old directory moved, and the new
     * path is saved last.
     */
    private String validateStorageDirectory(final Context context) {

        final String toPath = StorageSettings.getSelectedPath(rootView);

        if (toPath == null) {
            return context.getString(R.string.Error)
                    +" "+ context.getString(R.string.FileStorageDirectory)
                    +" - " + context.getString(R.string.PleaseSelect);
        }

        final String toDir = StorageSettings.normalizeDataPath(toPath);

        final String fromDir = tilesStoragePreference.getStoragePath();

        if (toDir == null || toDir.isEmpty())
        {
            Logger.log(Level.WARN, "no directory given for tiles storage");

            return context.getString(R.string.Error)
                    +" "+ context.getString(R.string.FileStorageDirectory);
        }

        final File toDirFile = new File(toDir);

        final File parentDirFile = toDirFile.getParentFile();

        // Only the last path level is created with mkdir; for /a/b/tiles, /a/b must already exist.
        if (parentDirFile == null || !parentDirFile.exists()) {

            Logger.error("tiles storage parent directory "+ parentDirFile +" does not exist. Has to be created before.");

            return context.getString(R.string.Error)
                    +" "+ context.getString(R.string.FileStorageDirectory);
        }

        if (!toDirFile.exists()) {

            if (!toDirFile.mkdir()) {
                Logger.error("tiles storage directory "+ toDirFile +" could not been created.");
                return context.getString(R.string.Error)
                        +" "+ context.getString(R.string.FileStorageDirectory);
            } else {
                Logger.log(Level.INFO, "created tiles storage directory "+ toDirFile);
            }
        }

        File fromDirFile;

        if (fromDir != null) {

            fromDirFile = new File(fromDir);

            if (fromDirFile.exists()) {

                if (!StorageSettings.isUsablePath(toDir, true)) {

                    Logger.error("can not move to files to tiles storage directory "+ toDirFile);

                    return context.getString(R.string.Error)
                            +" "+ context.getString(R.string.FileStorageDirectory);
                }

                // File.equals compares the paths, so choosing the current directory is refused
                // before anything moves.
                if (toDirFile.equals(fromDirFile)) {

                    return context.getString(R.string.MoveToFieldShouldNotBeTheSame);
                } else {

                    final String[] dirContent = toDirFile.list();

                    if (dirContent != null && dirContent.length > 0) {

                        Logger.error("target directory "+ toDirFile +" for moving tiles is not empty.");

                        return context.getString(R.string.Error)
                                +" "+ context.getString(R.string.IsNotEmpty);
                    } else {

                        // The empty target is removed because FileUtils.moveDirectory fails when
                        // the destination exists. With old /a/tiles and new /b/tiles, /b/tiles is
                        // created above, found empty, deleted, and then /a/tiles is moved into its
                        // place.
                        if (!toDirFile.delete()) {

                            Logger.error("could not delete target directory "+ toDirFile +" for moving tiles.");

                            return context.getString(R.string.CouldNot)
                                    + context.getString(R.string.Error);
                        } else {

                            try {
                                FileUtils.moveDirectory(fromDirFile, toDirFile);
                            } catch (final Exception e) {

                                Logger.error("could not move files to tiles storage directory "+ toDirFile +": "+ e.getMessage());

                                return context.getString(R.string.CouldNot)
                                        + context.getString(R.string.Error);
                            }
                        }
                    }
                }
            } else {
                // A configured old path that no longer exists is not an error, and the new path is
                // still saved.
                Logger.debug("source directory "+ fromDirFile +" for moving tiles from does not exist.");
            }
        }

        // The path is saved only if the change listener accepts it; null is returned either way,
        // so a rejection shows no message.
        if (tilesStoragePreference.callChangeListener(toDir)) {
            tilesStoragePreference.setStoragePath(toDir);
        }

        return null;
    }

    /**
     * These static accessors let the anonymous AsyncTask read this fragment's state and call the
     * private check.
     */
    static int getSelectedWhich(final TilesStorageDialogFragment instance) {
        return instance.selectedWhich;
    }

    static TilesOfflineStoragePreference getStoragePreference(final TilesStorageDialogFragment instance) {
        return instance.tilesStoragePreference;
    }

    static String validateStorageDirectoryFor(final TilesStorageDialogFragment instance, final Context context) {
        return instance.validateStorageDirectory(context);
    }
}
