/*
 * A DialogFragment that shows a backup or restore form and reports button presses to its hosting
 * context. newInstance puts the mode into the arguments, and onAttach takes the host as the
 * BackupRestoreListener. onCreateDialog inflates the layout for that mode, keeps its text fields
 * and wires the buttons. The negative button calls onPrimaryAction; the positive button's click
 * handling is replaced once the dialog is shown, so that it calls onSecondaryAction. The listener
 * reads the entered text through getFirstText and getSecondText.
 */
package app.backup.dialog;


import de.garverex.android.map.R;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
public class BackupRestoreDialog extends DialogFragment {
    public EditText firstInput;
    public EditText secondInput;
    public BackupRestoreListener listener;

    public interface BackupRestoreListener {
        void onPrimaryAction(BackupRestoreDialog dialog, int mode);

        void onSecondaryAction(BackupRestoreDialog dialog, int mode);
    }

    /**
     * Keeping the mode in the arguments Bundle lets a re-created fragment read it again in
     * onCreateDialog; 100 picks the backup layout, and any other value picks the restore layout.
     */
    public static BackupRestoreDialog newInstance(int backupOrRestore) {
        BackupRestoreDialog fragment = new BackupRestoreDialog();
        Bundle args = new Bundle();
        args.putInt("fragment_type", backupOrRestore);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context must implement BackupRestoreListener; otherwise attaching fails
            // with a ClassCastException naming the context.
            this.listener = (BackupRestoreListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement BackupAndRestoreDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int mode = getArguments().getInt("fragment_type");
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        LayoutInflater inflater =  requireActivity().getLayoutInflater();
        View view = inflater.inflate(mode == 100 ? R.layout.backup_dialog : R.layout.restore_dialog, null);
        if (view != null) {
            this.firstInput = view.findViewById(R.id.FIRST_INPUT);
            this.secondInput = view.findViewById(R.id.SECOND_INPUT);
        }
        // A positive button must be set here for the AlertDialog to create it; DialogShowListener
        // later puts its own click handler on that button.
        builder.setView(view).setPositiveButton(getString(R.string.POSITIVE_BUTTON), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // the click is handled by the listener set in DialogShowListener
            }
        }).setNegativeButton(getString(R.string.NEGATIVE_BUTTON), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                BackupRestoreDialog.this.listener.onPrimaryAction(BackupRestoreDialog.this, mode);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogShowListener(this, dialog, mode));
        return dialog;
    }

    public String getFirstText() {
        return this.firstInput.getText().toString();
    }

    /**
     * The second field can be missing from the inflated layout, in which case findViewById left it
     * null and an empty string is returned.
     */
    public String getSecondText() {
        if (this.secondInput != null) {
            return this.secondInput.getText().toString();
        }
        return "";
    }
}
