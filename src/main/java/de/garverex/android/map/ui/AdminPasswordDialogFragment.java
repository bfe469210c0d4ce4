package de.garverex.android.map.ui;

import de.garverex.android.map.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.util.LegacyDesCipher;

/**
 * Asks for the admin password the server demanded at login. It is stored DES-encrypted under the
 * key ConnectionManager.getAdminPassword reads; the host activity then retries.
 */
public class AdminPasswordDialogFragment extends DialogFragment {

    public interface AdminPasswordDialogListener {
        void onPasswordSaved();

        void onPasswordCancelled();
    }

    private AdminPasswordDialogListener listener;

    private String errorMessage;

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof AdminPasswordDialogListener) {
            listener = (AdminPasswordDialogListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View view = getActivity().getLayoutInflater().inflate(R.layout.admin_password_dialog, null);
        TextView error = view.findViewById(R.id.admin_password_error);
        error.setText(errorMessage);
        error.setVisibility(errorMessage == null ? View.GONE : View.VISIBLE);
        final EditText password = view.findViewById(R.id.admin_password);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.admin_password_title)
                .setView(view)
                .setPositiveButton(2131886080, (dialog, which) -> {
                    String encrypted = new LegacyDesCipher().encrypt(password.getText().toString());
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                            .putString("de.riwa.con_adminpwd_key", encrypted).commit();
                    if (listener != null) {
                        listener.onPasswordSaved();
                    }
                })
                .setNegativeButton(R.string.buttonCancel, (dialog, which) -> {
                    if (listener != null) {
                        listener.onPasswordCancelled();
                    }
                })
                .create();
    }
}
