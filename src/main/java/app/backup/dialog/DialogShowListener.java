/*
 * Runs when the AlertDialog is shown and gives its positive button an ActionClickListener. This is
 * done at show time because getButton yields the button only after the dialog has been shown, and
 * the new handler replaces the builder's one.
 */
package app.backup.dialog;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

class DialogShowListener implements DialogInterface.OnShowListener {
    final BackupRestoreDialog owner;
    final AlertDialog dialog;
    final int fragmentType;

    DialogShowListener(BackupRestoreDialog outer, AlertDialog dialog, int fragmentType) {
        this.owner = outer;
        this.dialog = dialog;
        this.fragmentType = fragmentType;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // -1 is the positive button
        Button button = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(new ActionClickListener(this));
    }
}
