/*
 * Edits the snapping tolerance as a whole number. The field starts with the preference's current
 * tolerance. On confirmation, a positive integer is stored and also passed to SnapController so
 * snapping uses it at once, while any other input is dropped without a message.
 */
package app.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.preference.DialogPreference;

import app.snap.SnapController;
import de.garverex.android.map.ui.plugins.preferences.EditSnappingTolerancePreference;

/**
 * Dialog fragment for {@link EditSnappingTolerancePreference}.
 */
public class EditSnappingToleranceDialogFragment extends androidx.preference.EditTextPreferenceDialogFragmentCompat {

    private EditSnappingTolerancePreference preference;

    private EditText valueEdit;

    public static EditSnappingToleranceDialogFragment newInstance(String key) {
        final EditSnappingToleranceDialogFragment fragment = new EditSnappingToleranceDialogFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("key", key);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
    	
    	super.onBindDialogView(view);

        final DialogPreference p = getPreference();
        if (p instanceof EditSnappingTolerancePreference) {
            preference = (EditSnappingTolerancePreference) p;
        }

        valueEdit = view.findViewById(android.R.id.edit);
        // The tolerance is written as plain decimal digits so that Integer.parseInt reads it back
        // unchanged.
        valueEdit.setText(String.valueOf(preference.getTolerance()));
    }
	
	@Override
	public void onDialogClosed(boolean positiveResult) {
		
		if(positiveResult) {

            final String txt = valueEdit.getText().toString();

            try {

                // Text such as "2.5", "abc" or a number too large for an int throws
                // NumberFormatException, which is ignored, so the old value stays.
                final int amount = Integer.parseInt(txt);

                // Zero and negative values are ignored. For example, "0" or "-3" leave the
                // tolerance as it was.
                if (amount > 0) {

                    if (preference.callChangeListener(amount)) {

                        preference.setTolerance(amount);
                        // SnapController is updated only after the preference has accepted and
                        // stored the value, which keeps the two in step.
                        SnapController.setSnapDistance(amount);
                    }
                }

            } catch(NumberFormatException ignore) {
            }
		}
	}
}
