/*
 * Asks for a name for a new survey project and passes it to the hosting activity, which must
 * implement NewProjectListener. The OK button reads the name field and calls onNameEntered, while
 * Cancel just dismisses. The listener is taken from the activity on attach and released in
 * onDestroy.
 */
package app.survey;

import de.garverex.android.map.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

public class NewSurveyProjectDialog extends DialogFragment {

    public interface NewProjectListener {
        void onNameEntered(String name);
    }

    private NewProjectListener listener;

    public NewSurveyProjectDialog() {
        super();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Casting here makes a host without the interface fail as soon as the dialog attaches,
        // with a ClassCastException naming the activity, rather than when OK is pressed.
        try {
            this.listener = (NewProjectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SurveyProjectNewListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.select_survey_project, null);
        dialog.setView(dialogView);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int button) {

                if (NewSurveyProjectDialog.this.listener != null) {
                    EditText nameTextEdit = dialogView.findViewById(R.id.name);
                    // The text is passed as typed, untrimmed and possibly empty; any checking is
                    // left to the listener.
                    String name = nameTextEdit.getText().toString();
                    NewSurveyProjectDialog.this.listener.onNameEntered(name);
                }
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int button) {

                NewSurveyProjectDialog.this.dismiss();
            }
        });

        AlertDialog box = dialog.create();
        box.setTitle(R.string.title_survey);
        return box;
    }

    @Override
    public void onDestroy() {
        // Dropping the reference keeps a destroyed dialog from holding on to the activity.
        this.listener = null;
        super.onDestroy();
    }


}
