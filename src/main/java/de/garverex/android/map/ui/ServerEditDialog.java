/*
 * Dialog fragment for entering a server alias and URL. newInstance stores the title and the old
 * alias and URL in the fragment arguments, while configure sets the mode and the save listener as
 * plain fields, so configure has to be called before the dialog is shown. onCreateDialog builds
 * the form and prefills it in mode 2. onStart then replaces the positive button's handler so that
 * invalid input keeps the dialog open. A valid save calls the listener once and drops it, and the
 * cancel paths drop it without calling it.
 */
package de.garverex.android.map.ui;

import de.garverex.android.map.R;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import logging.Logger;

public class ServerEditDialog extends DialogFragment {

    public interface ServerSaveListener {
        void onServerSaved(int mode, String oldAlias, String newAlias, String newURL);
    }

    private ServerSaveListener listener;
    /**
     * Set only through configure. It picks the positive button's label and decides whether the
     * fields are prefilled, and it is passed back in onServerSaved.
     */
    private int mode;
    private String oldAlias;
    private String oldUrl;
    private TextView aliasField;
    private TextView urlField;

    /**
     * Mode 1 selects one string resource for the positive button, and every other mode selects the
     * other one.
     */
    private int getTitleResId() {
        return mode == 1 ? 2131886116 : 2131886080;
    }

    public static ServerEditDialog newInstance(String title, String oldAlias, String oldServer) {
        ServerEditDialog dialog = new ServerEditDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("old_server_alias", oldAlias);
        args.putString("old_server_url", oldServer);
        dialog.setArguments(args);
        return dialog;
    }

    public void configure(int mode, ServerSaveListener callback) {
        this.mode = mode;
        this.listener = callback;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener is dropped with the view, so a callback from a torn-down view never reaches
        // it.
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The button passed to the builder has a null listener. Setting the listener on the button
        // itself, which exists only once the dialog is shown, stops AlertDialog from dismissing on
        // every tap, so the dialog closes only through the explicit dismiss below.
        AlertDialog dialog = (AlertDialog) getDialog();
        Button positive = dialog.getButton(Dialog.BUTTON_POSITIVE);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String alias = aliasField.getText().toString().trim();
                String url = urlField.getText().toString().trim();
                // A blank alias marks the alias field with an error, but validation goes on so
                // that the URL error can show in the same tap.
                if (alias.trim().length() == 0) {
                    aliasField.setError("Bezeichnung darf nicht leer sein");
                }
                String serverPart = null;
                if (url.startsWith("http://")) {
                    serverPart = url.substring(7);
                } else if (url.startsWith("https://")) {
                    serverPart = url.substring(8);
                }
                if (serverPart == null || serverPart.contains("/")) {
                    Logger.log("invalid server " + url);
                    urlField.setError("Ung\u00fcltige Server URL");
                }
                // Saving depends on both fields having no error set, read back from the fields
                // themselves.
                if (aliasField.getError() == null && urlField.getError() == null) {
                    if (listener != null) {
                        listener.onServerSaved(mode, oldAlias, alias, url);
                        // Nulling the listener after the call means one dialog reports at most one
                        // save.
                        listener = null;
                    }
                    dialog.dismiss();
                }
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.server_edit_dialog, null);
        Bundle args = getArguments();
        oldAlias = args.getString("old_server_alias");
        oldUrl = args.getString("old_server_url");
        aliasField = view.findViewById(R.id.server_edit_alias);
        urlField = view.findViewById(R.id.server_edit_url);
        // Mode 2 fills the fields with the old alias and URL from the arguments, while other modes
        // start empty.
        if (mode == 2) {
            aliasField.setText(oldAlias);
            urlField.setText(oldUrl);
        }
        builder.setView(view)
                .setNegativeButton(2131886392, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener = null;
                        }
                        // Cancelling the dialog also reaches onCancel, which drops the listener
                        // again.
                        ServerEditDialog.this.getDialog().cancel();
                    }
                })
                .setPositiveButton(getTitleResId(), null);
        AlertDialog dlg = builder.create();
        // The title comes from the arguments, with "Server" used when none was stored.
        dlg.setTitle(args.getString("title", "Server"));
        return dlg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment recreated from saved state is dismissed at once, because the mode and
        // listener set by configure are plain fields that are not restored.
        if (savedInstanceState != null) {
            try {
                dismiss();
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling never reports a save, because the listener is gone before any later tap could
        // use it.
        listener = null;
        super.onCancel(dialog);
    }
}
