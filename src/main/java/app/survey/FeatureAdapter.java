/*
 * Binds Feature objects to rows of the feature_code_layout, showing each feature's "short_value"
 * and "value" attributes in two text views; replaceItems swaps the whole contents, and getView
 * reuses recycled rows.
 */
package app.survey;

import de.garverex.android.map.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.garverex.android.feature.Feature;

import java.util.List;

public class FeatureAdapter extends ArrayAdapter<Feature> {

	private LayoutInflater inflater;

	public FeatureAdapter(Context context) {

		super(context, R.layout.feature_code_layout);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void replaceItems(List<Feature> features) {

		// Clearing first means a null list leaves the adapter empty rather than keeping the
		// previous items.
		clear();
		if (features != null) {
			addAll(features);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			// Only inflates when no recycled row is offered; a reused row keeps its views and just
			// gets new text below.
			convertView = inflater.inflate(R.layout.feature_code_layout, parent, false);
		}

		Feature feature = getItem(position);

		TextView stateTextView = convertView.findViewById(R.id.textView_shortvalue);
		stateTextView.setText(feature.getString("short_value"));

		TextView titleTextView = convertView.findViewById(R.id.textView_value);
		titleTextView.setText(feature.getString("value"));

		return convertView;
	}
}
