/*
 * Backs a spinner whose last stored entry is reserved for a hint. With a hint set, getCount
 * reports one entry fewer, so drop-down rows never bind the reserved entry. getView bounds
 * positions by the full stored count, so it can still render that entry as the selected value,
 * showing the hint text in dark gray instead of the entry's own text.
 */
package app.ui2;


import de.garverex.android.map.R;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
/**
 * An {@link ArrayAdapter} whose last entry is shown as a hint instead of an item.
 */
public class HintArrayAdapter extends ArrayAdapter<String> {

    /**
     * Obtained once from the context; inflates a new row only when the list passes no view to
     * recycle.
     */
    private final LayoutInflater inflater;
    /**
     * When null, nothing is reserved and every stored entry is a normal item.
     */
    private String hint;

    public HintArrayAdapter(final Context context, final String hint) {
        super(context, R.layout.spinner_item);
        this.hint = hint;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // With five entries added and a hint set, this reports 4, so positions 0 to 3 are listed
        // and entry 4 holds the hint; an empty adapter with a hint reports -1.
        if (hint != null) {
            return super.getCount() - 1;
        } else {
            return super.getCount();
        }
    }

    @Override
    public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
        View view;
        TextView text;

        if (convertView == null) {
            view = inflater.inflate(R.layout.spinner_drop_down_item, parent, false);
        } else {
            view = convertView;
        }

        // Uses the reduced count, so the reserved entry is never bound here; the inflated layout's
        // root is cast to TextView.
        if ((position >= 0) && (position < getCount())) {
            text = (TextView) view;
            final String item = getItem(position);
            text.setText(item);
        }
        return view;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View view;
        TextView text;

        if (convertView == null) {
            view = inflater.inflate(R.layout.spinner_item, parent, false);
        } else {
            view = convertView;
        }

        // The full stored count admits the reserved last position, which the spinner shows when it
        // is selected.
        if ((position >= 0) && (position < super.getCount())) {
            text = (TextView) view;
            text.setText(getItem(position).toString());

            if ((hint != null) && (position == (super.getCount() - 1))) {
                text.setTextColor(Color.DKGRAY);
                text.setText(hint);
            } else {
                // Recycled views may arrive gray from a hint row, so the color is reset for every
                // normal item.
                text.setTextColor(Color.BLACK);
            }
        }
        return view;
    }
}
