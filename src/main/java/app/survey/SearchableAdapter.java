/*
 * Shows SortableEntry values in a list, kept in case-insensitive order, and filters them by
 * substring. swapItems installs the full list as the filter base, replaceAll sorts and displays a
 * list, and the filter built by getFilter searches the base and publishes through replaceAll.
 * Filtering therefore needs swapItems to have been called first.
 */
package app.survey;

import de.garverex.android.map.R;

import app.util.SortableEntry;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class SearchableAdapter extends ArrayAdapter<SortableEntry<String, String>> {

	private final Comparator<SortableEntry<String, String>> comparator = (left, right) -> compareByLabel(left, right);

	private List<SortableEntry<String, String>> items;
	private final LayoutInflater inflater;

	private SearchFilter filter;

	public SearchableAdapter(Context context) {

		super(context, R.layout.generic_list_item);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Lowercasing both labels with the default locale orders "apple" before "Banana", where a
	 * plain compareTo would put "Banana" first because uppercase sorts before lowercase.
	 */
	private static int compareByLabel(SortableEntry<String, String> lhs, SortableEntry<String, String> rhs) {

		return lhs.getValue().toLowerCase(Locale.getDefault()).compareTo(rhs.getValue().toLowerCase(Locale.getDefault()));
	}

	private void sortItems(List<SortableEntry<String, String>> entries) {

		Collections.sort(entries, comparator);
	}

	/**
	 * Clears all items from the list and adds the new entries.
	 */
	public void replaceAll(List<SortableEntry<String, String>> entries) {

		clear();
		if (entries != null) {
			// Sorts the caller's list in place before adding it, so a list passed to swapItems is
			// also sorted as the filter base.
			sortItems(entries);
			addAll(entries);
		}
	}

	/**
	 * Replaces the actual underlying list of entries with the new list of entries
	 * and returns the old entries.
	 */
	public List<SortableEntry<String, String>> swapItems(List<SortableEntry<String, String>> entries) {

		List<SortableEntry<String, String>> oldItems = new ArrayList<>();
		// Copies what is currently displayed, which after filtering is the filtered subset, not
		// the full base list.
		for (int i = 0; i < getCount(); i++) {
			oldItems.add(getItem(i));
		}
		replaceAll(entries);
		// Keeps the full list as the base for later filtering; an empty query returns a copy of
		// this list.
		this.items = entries;
		return oldItems;
	}

	@Override
	public Filter getFilter() {

		if (filter == null) {
			// Created once on first request and reused for later queries.
			filter = new SearchFilter();
		}
		return filter;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.generic_list_item, parent, false);
		}

		SortableEntry<String, String> entry = getItem(position);

		TextView titleTextView = convertView.findViewById(R.id.title);
		titleTextView.setText(entry.getValue());

		return convertView;
	}

	private class SearchFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence query) {

			// A null query counts as empty, and an empty query yields a copy of the whole base
			// list.
			String search = (query != null ? query.toString().toLowerCase(Locale.getDefault()) : "");
			List<SortableEntry<String, String>> filteredItems = search.isEmpty() ? new ArrayList<>(SearchableAdapter.this.items) : filterItems(search);

			FilterResults result = new FilterResults();
			result.values = filteredItems;
			result.count = filteredItems.size();
			return result;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Filter runs performFiltering on a worker thread and this method on the UI thread, so
			// the adapter contents change only here.
			SearchableAdapter.this.replaceAll((List<SortableEntry<String, String>>) results.values);
		}

		private List<SortableEntry<String, String>> filterItems(String filter) {

			List<SortableEntry<String, String>> items = new ArrayList<>();

			for (SortableEntry<String, String> item: SearchableAdapter.this.items) {

				String title = item.getValue().toLowerCase(Locale.getDefault());
				// Matches anywhere in the label, so the query "AB" becomes "ab" and keeps "Cabin"
				// but not "Road".
				if (title.contains(filter)) {
					items.add(item);
				}
			}
			return items;
		}
	}
}
