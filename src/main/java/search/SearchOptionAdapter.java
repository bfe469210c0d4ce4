/*
 * Spinner adapter whose whole option list is swapped in one step by setOptions.
 */
package search;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

import de.garverex.android.map.R;

/**
 * Options of a list input's spinner.
 */
@SuppressWarnings("rawtypes")
public class SearchOptionAdapter extends ArrayAdapter<SearchOption> {

    public SearchOptionAdapter(Context context) {
        super(context, R.layout.spinner_text_item);
    }

    /** Replaces the options; null clears them. */
    public void setOptions(List<SearchOption<?, ?>> options) {
        // With automatic notification off, clear and addAll do not each redraw the spinner. The
        // single notifyDataSetChanged below reports the change once and, as ArrayAdapter does,
        // turns auto-notify back on.
        setNotifyOnChange(false);
        clear();
        if (options != null) {
            addAll(options);
        }
        notifyDataSetChanged();
    }
}
