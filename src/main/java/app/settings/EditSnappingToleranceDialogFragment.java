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
public class EditSnappingToleranceDialogFragment extends androidx.preference.a_2 {

    private EditSnappingTolerancePreference preference;

    private EditText valueEdit;

    public static EditSnappingToleranceDialogFragment newInstance(String key) {
        final EditSnappingToleranceDialogFragment fragment = new EditSnappingToleranceDialogFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("key", key);
        fragment.N1(bundle);
        return fragment;
    }

    @Override
    protected void u2(View view) {
    	
    	super.u2(view);

        final DialogPreference p = s2();
        if (p instanceof EditSnappingTolerancePreference) {
            preference = (EditSnappingTolerancePreference) p;
        }

        valueEdit = (EditText) view.findViewById(android.R.id.edit);
        valueEdit.setText(String.valueOf(preference.getTolerance()));
    }
	
	@Override
	public void w2(boolean positiveResult) {
		
		if(positiveResult) {

            final String txt = valueEdit.getText().toString();

            try {

                final int amount = Integer.parseInt(txt);

                if (amount > 0) {

                    if (preference.d(amount)) {

                        preference.setTolerance(amount);
                        SnapController.setSnapDistance(amount);
                    }
                }

            } catch(NumberFormatException ignore) {
            }
		}
	}
}
