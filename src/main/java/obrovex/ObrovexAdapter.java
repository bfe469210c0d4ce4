/*
 * Binds geonote features to list rows. Selection lives in each feature's SELECTED attribute, not
 * in the adapter, and the edit button reports the row position to the listener given at
 * construction.
 */
package obrovex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import de.garverex.android.feature.Feature;
import de.garverex.android.map.R;

import drawmenu.ItemSelectListener;

import java.util.List;

/**
 * Rows of the geonote list: selection check box, name, creation date and an edit button.
 */
public class ObrovexAdapter extends ArrayAdapter<Feature> {

    private static final String SELECTED = "de.garverex.extra.attr.selected";

    private final String appId;
    private final ItemSelectListener listener;

    public ObrovexAdapter(Context context, String appId, ItemSelectListener listener) {
        super(context, R.layout.geonote_list_item);
        this.appId = appId;
        this.listener = listener;
    }

    public void setItems(List<Feature> items) {
        // Gives one change notification after clear and addAll; a null list leaves the adapter
        // empty.
        setNotifyOnChange(false);
        clear();
        if (items != null) {
            addAll(items);
        }
        notifyDataSetChanged();
    }

    public boolean isAllSelected() {
        for (int i = 0; i < getCount(); i++) {
            // Only Boolean TRUE counts; a missing or non-Boolean value means unselected.
            if (!Boolean.TRUE.equals(getItem(i).getAttributeValue(SELECTED))) {
                return false;
            }
        }
        // An empty list is never all selected.
        return getCount() > 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.geonote_list_item, parent, false);
        Feature feature = getItem(position);
        ((CheckBox) row.findViewById(R.id.chk_view)).setChecked(Boolean.TRUE.equals(feature.getAttributeValue(SELECTED)));
        ((TextView) row.findViewById(R.id.bezeichnung)).setText(feature.getString("bezeichnung"));
        ((TextView) row.findViewById(R.id.date_created)).setText(feature.getString("date_created"));
        // The listener receives the position, not a feature id; the click listener is replaced on
        // every bind, so a reused row reports its current position.
        row.findViewById(R.id.geonote_edit).setOnClickListener(v -> listener.onItemSelected(position));
        return row;
    }
}
