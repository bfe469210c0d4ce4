/*
 * Handles clicks on a BackupRestoreDialog's positive button by calling its listener's
 * onSecondaryAction with the dialog and the mode held by DialogShowListener.
 */
package app.backup.dialog;

import android.view.View;

class ActionClickListener implements View.OnClickListener {
    final DialogShowListener showListener;

    ActionClickListener(DialogShowListener showListener) {
        this.showListener = showListener;
    }

    @Override
    public void onClick(View view) {
        showListener.owner.listener.onSecondaryAction(this.showListener.owner, showListener.fragmentType);
    }
}
