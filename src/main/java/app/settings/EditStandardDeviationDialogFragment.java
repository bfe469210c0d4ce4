package app.settings;

import de.garverex.android.map.R;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.preference.DialogPreference;

import app.util.DefaultLocale;
import de.garverex.android.map.ui.plugins.preferences.EditLocationStandardDeviationPreference;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

/**
 * Dialog fragment for {@link EditLocationStandardDeviationPreference}.
 */
public class EditStandardDeviationDialogFragment extends androidx.preference.a_2 {

    private EditLocationStandardDeviationPreference preference;

    private EditText valueEdit;

    public static EditStandardDeviationDialogFragment newInstance(String key) {
        final EditStandardDeviationDialogFragment fragment = new EditStandardDeviationDialogFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("key", key);
        fragment.N1(bundle);
        return fragment;
    }

    @Override
    protected void u2(View view) {
    	
    	super.u2(view);

        final DialogPreference p = s2();
        if (p instanceof EditLocationStandardDeviationPreference) {
            preference = (EditLocationStandardDeviationPreference) p;
        }

        valueEdit = (EditText) view.findViewById(android.R.id.edit);
        valueEdit.setText(preference.formatDeviation());
    }
	
	@Override
	public void w2(boolean positiveResult) {
		
		if(positiveResult) {

            String value = valueEdit.getText().toString();

            // treat empty string specially
            if (value.isEmpty()) {

                final float val = 3.0f;
                if (preference.d(val)) {
                    preference.setDeviation(val);
                }

            } else {

                DecimalFormat nf = (DecimalFormat) NumberFormat.getInstance(DefaultLocale.currentLocale);

                float amount = 0;
                try {

                    if(value.contains(".")) {
                        value = value.replace(".", ",");
                    }

                    amount = nf.parse(value).floatValue();

                    if (preference.d(amount)) {
                        preference.setDeviation(amount);
                    }

                } catch(ParseException pe) {

                    AlertDialog.Builder ab = new AlertDialog.Builder(A());
                    ab.setTitle(R.string.applicationerror);
                    ab.setMessage(A().getString(R.string.invalidvalue));
                    ab.setNeutralButton(A().getString(R.string.ok), null);
                    ab.show();
                }
            }
			
			// fire change event
			preference.N0(preference.M());
		}
	}
}
