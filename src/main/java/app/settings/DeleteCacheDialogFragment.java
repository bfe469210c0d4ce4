/*
 * Shows a confirmation dialog for deleting the module files that ModulePrefs lists and, when the
 * user confirms, clears the import envelope and deletes each listed file from the app's private
 * storage. onBindDialogView chooses its message by whether that list is empty. onDialogClosed
 * reads the list again, so files added while the dialog was open are also deleted. A toast then
 * reports whether at least one deletion succeeded.
 */
package app.settings;

import de.garverex.android.map.R;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.cache.ModulePrefs;
import app.dataimport.ImportEnvelopeStore;
import org.tinylog.Level;
import logging.Logger;

import java.util.List;

/**
 * Dialog fragment for the delete cache preference.
 */
public class DeleteCacheDialogFragment extends androidx.preference.PreferenceDialogFragmentCompat {

    /**
     * Only the key goes into the arguments; the base dialog class uses it to look up the
     * preference from its target fragment.
     */
    public static DeleteCacheDialogFragment newInstance(String key) {
        final DeleteCacheDialogFragment fragment = new DeleteCacheDialogFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("key", key);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
    	super.onBindDialogView(view);

        final TextView text = view.findViewById(R.id.delete_cache_text);
        
        // The list is read here only to choose between the empty message and the confirm message,
        // and the confirm text gets an empty string as its format argument.
        final List<String> files = ModulePrefs.listModuleFiles(getContext());
        if (files.isEmpty()) {
            text.setText(getContext().getString(R.string.pref_delete_cache_empty));
        } else {
            text.setText(getContext().getString(R.string.pref_delete_cache_confirm, ""));
        }
    }
	
	@Override
	public void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// The import envelope is cleared on every confirmation before the file check, so it is
			// cleared even when there are no module files.
			final Context context = getContext();

			// import envelope
			ImportEnvelopeStore.clearImportEnvelope(context);

            // modules
			final List<String> files = ModulePrefs.listModuleFiles(context);
			// With no files there is nothing to report, so no toast is shown in this case.
			if (files.isEmpty()) {
			    return;
            }

			Logger.log(Level.INFO, "deleting online map cache files ");
            Logger.log(Level.TRACE, "deleting online map cache files " + files.toString());
			// success turns true at the first deletion that returns true and then stays true. For
			// example, with three files where only the second one deletes, it ends true and the
			// two failures are only logged.
			boolean success = false;
			for (String filename : files) {
                final boolean res = context.deleteFile(filename);
                if (!res) {
                    Logger.error("could not delete cached online map file " + filename);
                }
                if (!success) {
                    success = res;
                }
            }

            Toast.makeText(context,
					success ? R.string.pref_delete_cache_success : R.string.pref_delete_cache_nothing_deleted, Toast.LENGTH_SHORT).show();
		}
	}
}
