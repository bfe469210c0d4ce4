package app.settings;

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
public class LoginDialogFragment extends androidx.preference.g_2 {

    private LoginPreference loginPreference;

    private View contentView;

    private LoginSettings loginHelper = new LoginSettings() {

        @Override
        protected void onDone(final Activity activity) {
            if (LoginDialogFragment.this.j2() != null) {
                LoginDialogFragment.this.j2().dismiss();
            }
        }
    };

    private void performLogin(final View view) {
        loginHelper.onSaveClicked(t(), j2().findViewById(R.id.progress), loginPreference);
    }

    public static LoginDialogFragment newInstance(String key) {
        final LoginDialogFragment fragment = new LoginDialogFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("key", key);
        fragment.N1(bundle);
        return fragment;
    }

    @Override
    public void a1() {
        super.a1();

        if (j2() != null) {
            final Button positiveButton = ((androidx.appcompat.app.b_2) j2()).n(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LoginDialogFragment.this.performLogin(view);
                }
            });
        }
    }

    @Override
    protected void u2(View view) {
    	
    	super.u2(view);

        contentView = view;

        final DialogPreference p = s2();
        if (p instanceof LoginPreference) {
            loginPreference = (LoginPreference) p;
        }

        loginHelper.setErrorMessage(null);
        loginHelper.populateView(view, t(), loginPreference);
    }
	
	@Override
	public void w2(boolean positiveResult) {
        // login is triggered by the positive button listener set in a1()
	}

}
