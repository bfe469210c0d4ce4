/*
 * Shows a single description text in a dialog with a title and a close button, taking the text
 * from its argument bundle.
 */
package app.visibility;

import de.garverex.android.map.R;
import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class HelpDialogFragment extends DialogFragment {

  /**
   * Keeps the description in the arguments bundle so the dialog can rebuild it when the fragment
   * is recreated; create instances through this method.
   */
  public static HelpDialogFragment newInstance(String description) {
    HelpDialogFragment fragment = new HelpDialogFragment();
    Bundle args = new Bundle();
    args.putString("description", description);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
    LayoutInflater inflater = requireActivity().getLayoutInflater();
    View dialogMain = inflater.inflate(2131492912, null);

    // Inflates the content layout into the container found inside the main dialog view.
    inflater.inflate(2131492981, (LinearLayout) dialogMain.findViewById(2131296370));
    TextView tvTitle = dialogMain.findViewById(2131296372);
    tvTitle.setText(getString(R.string.title__explanation));
    TextView tvDescription = dialogMain.findViewById(2131296829);
    // getDimension returns pixels, so COMPLEX_UNIT_PX keeps that value from being scaled a second
    // time.
    tvDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(2131165291));
    // getArguments() is null unless the fragment came from newInstance.
    tvDescription.setText(getArguments().getString("description"));

    Button bHelp = dialogMain.findViewById(2131296371);
    // The help button is hidden because this dialog is itself the explanation.
    bHelp.setVisibility(View.GONE);

    Button bClose = dialogMain.findViewById(2131296369);
    bClose.setText(getString(2131886406));
    bClose.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        dismiss();
      }
    });

    builder.setView(dialogMain);
    return builder.create();
  }
}
