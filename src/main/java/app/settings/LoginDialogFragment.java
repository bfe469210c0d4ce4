/*
 * Shows the login form for a LoginPreference and keeps the dialog open until the login helper
 * reports that it is done. onBindDialogView saves the content view and the preference and fills in
 * the form. onStart then replaces the positive button's click handling, so a press runs the login
 * through LoginSettings instead of closing the dialog. The helper's onDone callback dismisses the
 * dialog, which is why onDialogClosed has nothing to do.
 */
package app.settings;

import de.garverex.android.map.R;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.preference.DialogPreference;

import de.garverex.android.map.ui.LoginSettings;
import de.garverex.android.map.ui.plugins.preferences.LoginPreference;

/**
 * Dialog fragment for {@link LoginPreference}.
 */
public class LoginDialogFragment extends androidx.preference.PreferenceDialogFragmentCompat {

    private LoginPreference loginPreference;

    private View contentView;

    /**
     * onDone is the only place where this fragment closes its own dialog after a login. getDialog
     * is checked first because the fragment may no longer hold a dialog.
     */
    private LoginSettings loginHelper = new LoginSettings() {

        @Override
        protected void onDone(final Activity activity) {
            if (LoginDialogFragment.this.getDialog() != null) {
                LoginDialogFragment.this.getDialog().dismiss();
            }
        }
    };

    private void performLogin(final View view) {
        // The login reads the content view saved at bind time, not the view of the clicked button.
        loginHelper.onSaveClicked(getActivity(), contentView, loginPreference);
    }

    public static LoginDialogFragment newInstance(String key) {
        final LoginDialogFragment fragment = new LoginDialogFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("key", key);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The dialog has been shown by the time onStart runs, so its button can be looked up here.
        // Setting this listener stops the positive button from dismissing the dialog by default.
        if (getDialog() != null) {
            final Button positiveButton = ((androidx.appcompat.app.AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LoginDialogFragment.this.performLogin(view);
                }
            });
        }
    }

    @Override
    protected void onBindDialogView(View view) {
    	
    	super.onBindDialogView(view);

        contentView = view;

        final DialogPreference p = getPreference();
        if (p instanceof LoginPreference) {
            loginPreference = (LoginPreference) p;
        }

        // Any error left from an earlier attempt is cleared before the form is filled.
        loginHelper.setErrorMessage(null);
        loginHelper.populateView(view, getActivity(), loginPreference);
    }
	
	@Override
	public void onDialogClosed(boolean positiveResult) {
        // login is triggered by the positive button listener set in a1()
	}

}
