/*
 * Opens an alert with the map hints text and one OK button; the null listener means the button
 * only dismisses the dialog.
 */
package hint;

import android.app.AlertDialog;
import android.content.Context;

import de.garverex.android.map.R;

/**
 * Short help on the map's buttons.
 */
public class HintDialog {
    private final Context context;

    public HintDialog(Context context) {
        this.context = context;
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.info)
                .setMessage(R.string.map_hints)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
