package app.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.util.LegacyDesCipher;
import de.garverex.android.map.ui.plugins.preferences.EditPasswordPreference;

/**
 * Dialog fragment for {@link EditPasswordPreference}.
 */
public class EditPasswordDialogFragment extends androidx.preference.a_2 {

    private EditPasswordPreference preference;

    EditText passwordEdit;

    public static EditPasswordDialogFragment newInstance(String key) {
        final EditPasswordDialogFragment fragment = new EditPasswordDialogFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("key", key);
        fragment.N1(bundle);
        return fragment;
    }

    @Override
    protected void u2(View view) {
        super.u2(view);

        if (s2() instanceof EditPasswordPreference) {
            preference = (EditPasswordPreference) s2();
        }

        passwordEdit = (EditText) view.findViewById(android.R.id.edit);
        final String password = preference.getPassword();
        String pwd = null;
        if (password != null) {
            pwd = preference.getMask();
        }

        passwordEdit.setText(pwd);
    }

    @Override
    public void w2(boolean positiveResult) {
        if (positiveResult) {
            final String newPassword = passwordEdit.getText().toString();
            if (!preference.getMask().equals(newPassword)) {
                final String encrypted = new LegacyDesCipher().encrypt(newPassword);
                if (preference.d(encrypted)) {
                    preference.setPassword(encrypted);
                }
            }
        }
    }
}
