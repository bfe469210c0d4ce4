/*
 * Edits a stored password preference without ever showing the stored value. When a password
 * exists, the field shows the preference's mask instead. On confirmation, any text that differs
 * from the mask is encrypted with LegacyDesCipher and stored if the change listener accepts it.
 * Both fields are set in onBindDialogView and read in onDialogClosed, so binding must run first.
 */
package app.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.util.LegacyDesCipher;
import de.garverex.android.map.ui.plugins.preferences.EditPasswordPreference;

/**
 * Dialog fragment for {@link EditPasswordPreference}.
 */
public class EditPasswordDialogFragment extends androidx.preference.EditTextPreferenceDialogFragmentCompat {

    private EditPasswordPreference preference;

    EditText passwordEdit;

    public static EditPasswordDialogFragment newInstance(String key) {
        final EditPasswordDialogFragment fragment = new EditPasswordDialogFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("key", key);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        if (getPreference() instanceof EditPasswordPreference) {
            preference = (EditPasswordPreference) getPreference();
        }

        passwordEdit = view.findViewById(android.R.id.edit);
        // With no stored password the field is given null, which shows as an empty field.
        final String password = preference.getPassword();
        String pwd = null;
        if (password != null) {
            pwd = preference.getMask();
        }

        passwordEdit.setText(pwd);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            final String newPassword = passwordEdit.getText().toString();
            // Text equal to the mask means the field was left untouched, so the stored value is
            // kept. Any other text, including an empty field, is encrypted and offered as the new
            // value.
            if (!preference.getMask().equals(newPassword)) {
                final String encrypted = new LegacyDesCipher().encrypt(newPassword);
                // The change listener receives the encrypted string, not the text the user typed.
                if (preference.callChangeListener(encrypted)) {
                    preference.setPassword(encrypted);
                }
            }
        }
    }
}
