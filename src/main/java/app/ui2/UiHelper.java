package app.ui2;

import logging.Logger;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import de.garverex.android.feature.Feature;

import java.util.ArrayList;
import java.util.List;

import de.garverex.android.map.R;

public class UiHelper {

    /**
     * Creates a confirm dialog with two buttons. Each button runs its action, if not null, and dismisses the dialog.
     */
    public static AlertDialog createConfirmDialog(final Context context, final int title, final int message, //
            final int icon, final Runnable onOk, final Runnable onCancel) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // A zero title gives an empty title string rather than none.
        if (title != 0) {
            builder.setTitle(title);
        } else {
            builder.setTitle("");
        }

        if (message != 0) {
            builder.setMessage(message);
        } else {
            // A zero message resource shows no message.
            builder.setMessage((CharSequence) null);
        }

        if (icon != 0) {
            builder.setIcon(icon);
        }

        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {

                if (onOk != null) {
                    onOk.run();
                }

                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {

                if (onCancel != null) {
                    onCancel.run();
                }

                dialog.dismiss();
            }
        });

        return builder.show();
    }

    public static AlertDialog showDialogRes(final Context context, final int title, final int message) {
        return createDialog(context, title, null, message);
    }

    public static AlertDialog showDialogView(final Context context, final int title, final View pView) {

        final AlertDialog.Builder lBuilder = new AlertDialog.Builder(context);

        // Unlike the other builders, any non-negative title is set here, including zero.
        if (title > -1) {
            lBuilder.setTitle(title);
        }

        // The OK button has no listener; the dialog only closes.
        lBuilder.setView(pView);

        lBuilder.setNeutralButton(context.getString(R.string.ok), null);

        final AlertDialog lDialog = lBuilder.create();
        lDialog.show();

        return lDialog;
    }

    public static AlertDialog showDialogText(final Context context, final int title, final CharSequence pMessage) {

        return createDialog(context, title, pMessage, 0);

    }

    /**
     * Shows a dialog with the text message, or else the resource-based message, or else a question mark.
     */
    private static AlertDialog createDialog(final Context context, final int title, final CharSequence pMessage, final int pMessageRes) {
        final AlertDialog.Builder lDialogBuilder = new AlertDialog.Builder(context);
        if (title != 0) {
            lDialogBuilder.setTitle(title);
        }

        // Text takes precedence over the resource; with neither, "?" is shown so the dialog is
        // never blank.
        if (pMessage != null) {
            lDialogBuilder.setMessage(pMessage);
        } else if (pMessageRes != 0) {
            lDialogBuilder.setMessage(pMessageRes);
        } else {
            lDialogBuilder.setMessage("?");
        }

        lDialogBuilder.setNeutralButton(context.getString(R.string.ok), null);

        final AlertDialog lDialog = lDialogBuilder.create();
        lDialog.show();

        return lDialog;
    }

    /**
     * Runs on the UI thread because dialogs must be shown from it.
     */
    public static void showDialogOnUiThread(final Activity activity, final int pTitle, final int pMessage) {
        activity.runOnUiThread(new Runnable() {

            public void run() {
                // The null text makes createDialog use the message resource.
                buildDialog(activity, pTitle, null, pMessage);
            }
        });

    }

    /**
     * Shows an error text; callable from any thread, the dialog is shown on the UI thread.
     */
    public static void showError(final Activity activity, final String message) {
        activity.runOnUiThread(() -> showDialogText(activity, 0, message));
    }

    /**
     * Shows a text message; a zero title shows no title.
     */
    public static AlertDialog showMessage(final Activity activity, final int title, final String message) {
        return showDialogText(activity, title, message);
    }

    public static void showKeyboard(final Activity pActivity, final View pSearchText) {

        // focus the view and show the soft keyboard for it
        final InputMethodManager imm = (InputMethodManager) pActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        pSearchText.requestFocus();

        imm.showSoftInput(pSearchText, 0);
    }

    public static AlertDialog showConfirmDialog(final Context context, final int title, final int pTxtMessage, final Runnable onOk, final Runnable onCancel) {
        return UiHelper.createConfirmDialog(context, title, pTxtMessage, 0, onOk, onCancel);
    }

    /**
     * Toast a resource-based message asynchronously.
     */
    public static void toastResAsync(final Context context, final int message) {
        // Posting to the main looper lets callers on any thread show a toast.
        final Handler h = new Handler(Looper.getMainLooper());
        h.post(() -> toastResNow(context, message));

    }

    /**
     * Toast a text message asynchronously.
     */
    public static void toastTextAsync(final Context context, final String message) {
        final Handler h = new Handler(Looper.getMainLooper());
        h.post(() -> toastTextNow(context, message));

    }

    public static void unlockOrientation(final Activity pActivity) {
        pActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Refresh all visible items of a list view.
     */
    public static void refreshVisibleItems(final ListView lv) {
        // Child views are indexed from the first visible position, so child i - first holds item
        // i.
        final int first = lv.getFirstVisiblePosition();
        final int last = lv.getLastVisiblePosition();

        for (int i = first; i <= last; ++i) {
            final View v = lv.getChildAt(i - first);
            // The returned view is ignored; the adapter is relied on to rebind the passed view in
            // place.
            lv.getAdapter().getView(i, v, lv);
        }
    }

    static AlertDialog buildDialog(final Context context, final int xTitle, final CharSequence xTitleString, final int pMessageRes) {
        return createDialog(context, xTitle, xTitleString, pMessageRes);
    }

    public static byte checkedToByte(final CheckBox checkboxStart) {
        return booleanToByte(checkboxStart.isChecked());
    }

    public static byte booleanToByte(final boolean pChecked) {
        return pChecked ? (byte) 1 : (byte) 0;
    }

    public static List<Feature> getSelectedFeatures(final ArrayAdapter<Feature> adapter) {

        // Only items whose selection attribute is Boolean true are kept; a missing or false value
        // is skipped.
        final List<Feature> selected = new ArrayList<Feature>(adapter.getCount());
        for (int i = 0; i < adapter.getCount(); i++) {
            final Feature feature = adapter.getItem(i);
            final Boolean isSelected = (Boolean) feature.getAttributeValue("de.garverex.extra.attr.selected");
            if ((isSelected != null) && (isSelected == true)) {
                selected.add(feature);
            }
        }
        return selected;
    }

    /**
     * Retrieve the text of a view by its id.
     */
    public static String getTextOf(final Activity activity, final int id) {
        // Throws if the id is missing or the view is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Keep the soft keyboard hidden when the activity starts.
     */
    public static void setKeyboardHiddenOnStart(final Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Retrieve the resource-based string and set the message of the progress dialog on the main thread.
     * 
     * @param message
     * @param context
     * @param dialog
     */
    public static void setProgressMessageRes(final int message, final Context context, final ProgressDialog dialog) {
        setProgressMessageOnUi(context.getString(message), context, dialog);
    }

    /**
     * Log the message and set it on the progress dialog, if any, on the main thread.
     * 
     * @param message
     * @param context
     * @param dialog
     */
    public static void setProgressMessageOnUi(final String message, final Context context, final ProgressDialog dialog) {
        // Logging happens in the posted task, so the message is logged even with no dialog.
        new Handler(context.getMainLooper()).post(new Runnable() {

            public void run() {

                Logger.info(message);

                if (dialog != null) {
                    dialog.setMessage(message);
                }

            }
        });
    }

    /**
     * Transform an Object-based value into a primitive {@code boolean} value.
     * 
     * @param value
     * @return {@code true} if the value of the object is equal to an integer-based value of {@code 1}, {@code false} otherwise.
     */
    public static boolean toBoolean(final Object value) {
        // A value that is not a Number throws ClassCastException; 1.9 becomes 1 and counts as
        // true.
        return ((value != null) && (((Number) value).intValue() == 1));
    }

    private static void toastResDirect(final Context context, final int message) {
        showShortToastRes(context, message);
    }

    private static void toastTextDirect(final Context context, final String message) {
        showShortToastText(context, message);
    }

    private static void toastResNow(final Context context, final int message) {
        // The application context keeps the toast from holding the activity.
        final Toast toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT);
        toast.show();

    }

    private static void toastTextNow(final Context context, final String message) {
        final Toast toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT);
        toast.show();

    }

    /**
     * Locks the activity to its current screen orientation.
     */
    public static void applyDisplayOrientation(final Activity activity) {

        final Display d = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final int r = d.getRotation();
        final int o = activity.getResources().getConfiguration().orientation;

        // landscape for an undefined orientation
        int value = 0;

        if (o == Configuration.ORIENTATION_LANDSCAPE) {

            // Landscape at rotation 0 or 90 stays landscape; at 180 or 270 it is reversed.
            if ((r == Surface.ROTATION_0) || (r == Surface.ROTATION_90)) {
                value = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else {
                value = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
        } else if (o == Configuration.ORIENTATION_PORTRAIT) {

            // Portrait at rotation 0 or 270 stays portrait; at 90 or 180 it is reversed.
            if ((r == Surface.ROTATION_0) || (r == Surface.ROTATION_270)) {
                value = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else {
                value = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }
        }

        activity.setRequestedOrientation(value);

    }

    public static void showShortToastRes(final Context context, final int message) {
        showToast(Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT));
    }

    public static void showShortToastText(final Context context, final String message) {
        showToast(Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT));
    }

    private static void showToast(final Toast toast) {
        toast.show();
    }

    public static void showLongToastText(final Context context, final String message) {
        showToast(Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG));
    }

    public static void showShortToastResAsync(final Context context, final int message) {
        final Handler h = new Handler(Looper.getMainLooper());
        h.post(() -> toastResDirect(context, message));
    }

    public static void showShortToastTextAsync(final Context context, final String message) {
        final Handler h = new Handler(Looper.getMainLooper());
        h.post(() -> toastTextDirect(context, message));
    }

    /**
     * Retrieve the resource-based string and set the message of the progress dialog on the UI thread.
     * 
     * @param message
     * @param activity
     * @param dialog
     */
    public static void setActivityProgressMessageRes(final int message, final Activity activity, final ProgressDialog dialog) {
        setActivityProgressMessage(activity.getString(message), activity, dialog);
    }

    /**
     * Set the message of the progress dialog on the UI thread.
     * 
     * @param message
     * @param activity
     * @param progressDialog
     */
    public static void setActivityProgressMessage(final String message, final Activity activity, final ProgressDialog progressDialog) {

        activity.runOnUiThread(new Runnable() {

            public void run() {
                // No null check, unlike setProgressMessageOnUi; a null dialog throws on the UI
                // thread.
                progressDialog.setMessage(message);
            }
        });
    }

}
