/*
 * Spinner adapter for search models; ArrayAdapter shows each item's toString in the
 * spinner_text_item layout, and callers add the items.
 */
package search;

import android.content.Context;
import android.widget.ArrayAdapter;

import de.garverex.android.map.R;
import de.garverex.riwajump.model.search.SearchModel;

/**
 * The searches of the search spinner (text = name).
 */
public class SearchModelAdapter extends ArrayAdapter<SearchModel> {

    public SearchModelAdapter(Context context) {
        super(context, R.layout.spinner_text_item);
    }
}
