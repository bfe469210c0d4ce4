/*
 * Spinner adapter that treats its first entry as a hint. clear() re-adds that entry, and bindView
 * draws it in a prompt color, while other rows are black, or light grey when the parent view is
 * disabled. The closed spinner and the drop-down use one layout and one binding routine and differ
 * only in the hint color.
 */
package app.spinner;


import de.garverex.android.map.R;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
/**
 * An enhanced ArrayAdapter for a Spinner which contains a hint as first entry.
 */
public class HintArrayAdapter extends ArrayAdapter<SpinnerItem> {

    private final int layoutResource;

    private final LayoutInflater inflater;

    public HintArrayAdapter(Context context) {
        this(context, R.layout.default_layout);
    }

    public HintArrayAdapter(Context context, int layoutResource) {
        super(context, layoutResource);

        this.inflater = LayoutInflater.from(context);
        this.layoutResource = layoutResource;
    }

    @Override
    public void clear() {
        // The item must be read before super.clear() removes it. Re-adding it keeps the hint at
        // position 0.
        SpinnerItem hint = getItem(0);   // keep hint as first entry
        super.clear();
        add(hint);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, Color.LTGRAY);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, Color.GRAY);
    }

    private View bindView(int position, View convertView, ViewGroup parent, int promptColor) {
        // The layout's root must be a TextView because the view is cast below. Recycled views are
        // rebound in place.
        if (convertView == null)
            convertView = inflater.inflate(layoutResource, parent, false);

        // For positions outside the adapter range, the view is returned without new text or color.
        if (position >= 0 && position < super.getCount()) {
            TextView textView = (TextView) convertView;
            textView.setText(getItem(position).toString());

            if (position == 0) {
                textView.setTextColor(promptColor);
            } else {
                textView.setTextColor(parent.isEnabled() ? Color.BLACK : Color.LTGRAY);
            }
        }
        return convertView;
    }
}
