/*
 * Edits the Teltanex accuracy threshold as a decimal number, read with German number rules after
 * dots are turned into commas. If the text cannot be parsed, an error alert is shown and the
 * method ends, leaving the threshold and summary unchanged. A parsed value is offered to the
 * change listener and stored if accepted.
 */
package app.settings;

import de.garverex.android.map.R;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.util.DefaultLocale;
import de.garverex.android.map.ui.plugins.preferences.TeltanexAccuracyThresholdPreference;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Dialog fragment for {@link TeltanexAccuracyThresholdPreference}.
 */
public class TeltanexAccuracyDialogFragment extends androidx.preference.PreferenceDialogFragmentCompat {
	
	private EditText accuracyEdit;

    private TeltanexAccuracyThresholdPreference accuracyPreference;

    public static TeltanexAccuracyDialogFragment newInstance(String key) {
        final TeltanexAccuracyDialogFragment fragment = new TeltanexAccuracyDialogFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("key", key);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        if (getPreference() instanceof TeltanexAccuracyThresholdPreference) {
            accuracyPreference = (TeltanexAccuracyThresholdPreference) getPreference();
        }

        accuracyEdit = view.findViewById(R.id.gps_threshold);
        // The field starts with the preference's own formatting of the threshold.
        accuracyEdit.setText(accuracyPreference.formatThreshold());
    }
	
	@Override
	public void onDialogClosed(boolean positiveResult) {
		
		if (positiveResult) {

			accuracyEdit.clearFocus();
			
			final String text = accuracyEdit.getText().toString();
			
			final DecimalFormat nf = (DecimalFormat) NumberFormat.getInstance(Locale.GERMANY);

			float amount = 0;
			try {

                // For example, "12.5" becomes "12,5" and parses as 12.5, while "12,5" passes
                // through unchanged. Without the swap, the German grouping dot would make "12.5"
                // read as 125.
                final String toParse = text.contains(".") ? text.replace(".", ",") : text;
                // Only text with no leading number throws; trailing characters are ignored, so
                // "5m" gives 5.
                amount = nf.parse(toParse).floatValue();

			} catch(ParseException pe) {

				final AlertDialog.Builder ab = new AlertDialog.Builder(getContext());
				ab.setTitle(R.string.applicationerror);
				ab.setMessage(getContext().getString(R.string.invalidvalue));
				ab.setNeutralButton(getContext().getString(R.string.ok), null);
				ab.show();

				// Returning here skips both the store and the summary refresh below.
				return;
			}
				
			if (accuracyPreference.callChangeListener(amount)) {
                accuracyPreference.setThreshold(amount);
			}

		    // Setting the summary to itself runs even when the listener rejected the value, so the
		    // shown summary is refreshed either way.
		    accuracyPreference.setSummary(accuracyPreference.getSummary());
		}
	}

}
