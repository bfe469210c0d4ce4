/*
 * Edits the location standard deviation as a decimal number. The text is read with German number
 * rules after dots are turned into commas, so both "1.5" and "1,5" mean 1.5. An empty field resets
 * the value to 3.0, and text that does not start with a number shows an error alert and keeps the
 * old value. Each accepted value is offered to the change listener first.
 */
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
public class EditStandardDeviationDialogFragment extends androidx.preference.EditTextPreferenceDialogFragmentCompat {

    private EditLocationStandardDeviationPreference preference;

    private EditText valueEdit;

    public static EditStandardDeviationDialogFragment newInstance(String key) {
        final EditStandardDeviationDialogFragment fragment = new EditStandardDeviationDialogFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("key", key);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
    	
    	super.onBindDialogView(view);

        final DialogPreference p = getPreference();
        if (p instanceof EditLocationStandardDeviationPreference) {
            preference = (EditLocationStandardDeviationPreference) p;
        }

        valueEdit = view.findViewById(android.R.id.edit);
        // The field starts with the preference's own formatting of the current deviation.
        valueEdit.setText(preference.formatDeviation());
    }
	
	@Override
	public void onDialogClosed(boolean positiveResult) {
		
		if(positiveResult) {

            String value = valueEdit.getText().toString();

            // treat empty string specially
            if (value.isEmpty()) {

                // 3.0 is the value stored when the field is cleared.
                final float val = 3.0f;
                if (preference.callChangeListener(val)) {
                    preference.setDeviation(val);
                }

            } else {

                DecimalFormat nf = (DecimalFormat) NumberFormat.getInstance(java.util.Locale.GERMANY);

                float amount = 0;
                try {

                    // Under the German locale a comma is the decimal separator and a dot groups
                    // thousands, so dots are swapped first. For example, "2.75" becomes "2,75" and
                    // parses as 2.75 rather than 275.
                    if(value.contains(".")) {
                        value = value.replace(".", ",");
                    }

                    // parse reads the longest leading number and ignores the rest, so "1,5m"
                    // yields 1.5. Only text with no leading number throws ParseException.
                    amount = nf.parse(value).floatValue();

                    if (preference.callChangeListener(amount)) {
                        preference.setDeviation(amount);
                    }

                } catch(ParseException pe) {

                    // After a parse error the preference is left unchanged and the alert only
                    // informs the user. The title refresh below still runs in this case.
                    AlertDialog.Builder ab = new AlertDialog.Builder(getContext());
                    ab.setTitle(R.string.applicationerror);
                    ab.setMessage(getContext().getString(R.string.invalidvalue));
                    ab.setNeutralButton(getContext().getString(R.string.ok), null);
                    ab.show();
                }
            }
			
			// fire change event
			preference.setTitle(preference.getTitle());
		}
	}
}
