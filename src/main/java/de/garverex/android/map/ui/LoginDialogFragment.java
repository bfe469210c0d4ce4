/*
 * Shows a login form in an alert dialog and reports the outcome to the hosting activity when that
 * activity implements LoginListener. A LoginSettings helper fills the inflated view and handles
 * submission: the positive button passes the dialog's login view to its onSaveClicked, and its
 * onDone posts onLoginResult to the activity's UI thread, which calls onLoginSuccess. The negative
 * button calls onLoginCancelled and cancels the dialog. The helper's error message is saved and
 * restored across recreation.
 */
package de.garverex.android.map.ui;

import de.garverex.android.map.R;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import logging.Logger;

import de.garverex.android.map.ui.plugins.preferences.LoginPreference;

public class LoginDialogFragment extends DialogFragment {

    /**
     * Routes the helper's completion callback to notifyListener as a success.
     */
    private LoginSettings loginHelper = new LoginActivityHelper();

    private LoginListener listener;

    private LoginPreference loginPreference;

    private class LoginActivityHelper extends LoginSettings {
        @Override
        protected void onDone(Activity activity) {
            notifyListener(activity, true);
        }
    }

    public interface LoginListener {
        public void onLoginSuccess();

        public void onLoginCancelled();
    }

    /**
     * notifyOk is false without a listener, so onLoginResult then does nothing; with no activity
     * the result is only logged, and only when there was a success to report.
     */
    private void notifyListener(final Activity activity, boolean ok) {
        final boolean notifyOk = ok && listener != null;

        if (activity != null) {
            activity.runOnUiThread(() -> LoginDialogFragment.this.onLoginResult(notifyOk));
        } else if (notifyOk) {
            Logger.log("could not call listener on ok, no valid activity instance");
        }
    }

    private void cancelDialog() {
        if (listener != null) {
            listener.onLoginCancelled();
        }

        // The listener is told first, then the dialog is cancelled.
        getDialog().cancel();
    }

    private void onLoginResult(boolean success) {
        if (success) {
            listener.onLoginSuccess();
        }
    }

    /**
     * Called, when the user clicks the button that closes the dialog without logging in.
     */
    private void onOkClicked(DialogInterface dialog, int which) {
        cancelDialog();
    }

    /**
     * Called, when the user clicks the button that starts the login.
     */
    private void onCancelClicked(DialogInterface dialog, int which) {
        bindLoginView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof LoginListener) {
            listener = (LoginListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The restored error is handed to the helper before populateView fills the new view.
        if (savedInstanceState != null) {
            String error =
                    savedInstanceState.getString("de.garverex.login.error");

            loginHelper.setErrorMessage(error);
        }

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());

        Activity activity = getActivity();

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View validationView = inflater.inflate(R.layout.login_view, null);

        loginPreference = new LoginPreference(activity);

        loginHelper.populateView(validationView, activity, loginPreference);

        // The negative close button runs onOkClicked and the positive ok button runs
        // onCancelClicked.
        builder.setView(validationView).setNegativeButton(R.string.dialog_close, (dialog, which) -> LoginDialogFragment.this.onOkClicked(dialog, which)).setPositiveButton(R.string.btn_ok, (dialog, which) -> LoginDialogFragment.this.onCancelClicked(dialog, which));

        androidx.appcompat.app.AlertDialog result = builder.create();

        result.setTitle(R.string.login_view_title);

        return result;
    }

    private void bindLoginView() {
        // Submits the form inside the shown dialog with the preference object made in
        // onCreateDialog, so onCreateDialog must have run first.
        loginHelper.onSaveClicked(getActivity(), getDialog().findViewById(R.id.login_view), loginPreference);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        String message = loginHelper.getErrorMessage();

        // Only a non-null message is stored; without one, a restore passes null to
        // setErrorMessage.
        if (message != null) {
            outState.putString("de.garverex.login.error", message);
        }
    }

    public void setError(String msg) {
        loginHelper.setErrorMessage(msg);
    }
}
