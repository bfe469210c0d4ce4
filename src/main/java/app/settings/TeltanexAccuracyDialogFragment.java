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

/**
 * Dialog fragment for {@link TeltanexAccuracyThresholdPreference}.
 */
public class TeltanexAccuracyDialogFragment extends androidx.preference.g_2 {
	
	private EditText accuracyEdit;

    private TeltanexAccuracyThresholdPreference accuracyPreference;

    public static TeltanexAccuracyDialogFragment newInstance(String key) {
        final TeltanexAccuracyDialogFragment fragment = new TeltanexAccuracyDialogFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("key", key);
        fragment.N1(bundle);
        return fragment;
    }

    @Override
    protected void u2(View view) {
        super.u2(view);

        if (s2() instanceof TeltanexAccuracyThresholdPreference) {
            accuracyPreference = (TeltanexAccuracyThresholdPreference) s2();
        }

        accuracyEdit = (EditText) view.findViewById(R.id.gps_threshold);
        accuracyEdit.setText(accuracyPreference.formatThreshold());
    }
	
	@Override
	public void w2(boolean positiveResult) {
		
		if (positiveResult) {

			accuracyEdit.clearFocus();
			
			final String text = accuracyEdit.getText().toString();
			
			final DecimalFormat nf = (DecimalFormat) NumberFormat.getInstance(DefaultLocale.currentLocale);

			float amount = 0;
			try {

                final String toParse = text.contains(".") ? text.replace(".", ",") : text;
                amount = nf.parse(toParse).floatValue();

			} catch(ParseException pe) {

				final AlertDialog.Builder ab = new AlertDialog.Builder(A());
				ab.setTitle(R.string.applicationerror);
				ab.setMessage(A().getString(R.string.invalidvalue));
				ab.setNeutralButton(A().getString(R.string.ok), null);
				ab.show();

				return;
			}
				
			if (accuracyPreference.d(amount)) {
                accuracyPreference.setThreshold(amount);
			}

		    accuracyPreference.K0(accuracyPreference.K());
		}
	}

}
