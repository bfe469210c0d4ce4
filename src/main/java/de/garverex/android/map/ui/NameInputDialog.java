/*
 * Shows a dialog where the user picks a storage location and passes the chosen path, normalized by
 * StorageSettings, back to the host activity. The host activity becomes the callback target when
 * the fragment attaches. The dialog view is inflated and filled by StorageSettings. When the user
 * confirms, the path is read back from that same view.
 */
package de.garverex.android.map.ui;

import app.renbenor.StorageSettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

public class NameInputDialog extends DialogFragment {

	public interface NameInputListener {
		public void onNameEntered(String pathName);
	}
	
	private NameInputListener listener;
	
	
	@Override
	public void onAttach(Activity activity) {
		// The activity must implement NameInputListener or attaching fails with a
		// ClassCastException, so once attached the listener is the host itself.
		super.onAttach(activity);
	
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the listener so we can send events to the host
			listener = (NameInputListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement TilesOfflineStorageDialogListener");
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		final View content = inflater.inflate(2131493093, null);
		// getSelectedPath in the click handler reads the same view set up here, which is why
		// content is final and captured by the listener.
		StorageSettings.initStorageOptions(content);
		builder.setTitle(2131887259)
        		.setPositiveButton(2131886080, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int id) {
        				String path = StorageSettings.getSelectedPath(content);

        				if (listener != null) {
        					// The raw selection is normalized before delivery, so the host
        					// receives only the normalized form.
        					listener.onNameEntered(StorageSettings.normalizeDataPath(path));
        				}
        			}
        		})
               .setNegativeButton(2131886392, new DialogInterface.OnClickListener() {
        			// Cancel adds nothing to the dialog's own dismissal and never calls the
        			// listener.
        			public void onClick(DialogInterface dialog, int id) {
        			}
        		})
               .setView(content);

		return builder.create();
	}
}
