/*
 * Array adapter for result items in the platform's single-text row, which shows each item's
 * toString, that is its title.
 */
package search;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The result list (text = item title).
 */
public class ResultAdapter extends ArrayAdapter<ResultItem<?, ?>> {

    public ResultAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }

    /** Replaces the items; null clears them. */
    public void setItems(List<ResultItem<?, ?>> items) {
        // Notifications are off while clearing and adding, so the list redraws once;
        // notifyDataSetChanged also turns them back on.
        setNotifyOnChange(false);
        clear();
        if (items != null) {
            addAll(items);
        }
        notifyDataSetChanged();
    }
}
