/*
 * Fills a list with one row per CategoryItem, showing a checkbox, the name, a scale-range label,
 * an info button and an action button. The constructor builds two lookup maps once through
 * RangeFormatter, keyed by view name: one holds the range label and the other holds "true" or
 * "false" for whether the item is shown at the rounded zoom. getView fills each row from its item
 * and those maps and grays the name when the zoom is outside its range. Two default layer names
 * override that result. Info taps go to the context as an ItemActionListener, and action taps go
 * to the LayerHost with the row position.
 */
package app.visibility;

import de.garverex.android.map.R;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.map.LayerHost;
import app.render.ObrovexLayer;
import app.render.SurveyRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CategoryAdapter extends ArrayAdapter<CategoryItem> {

  private static final String TAG = "b";
  private final LayoutInflater inflater;
  /**
   * Index 0 maps view name to range label and index 1 maps view name to "true"/"false"; both are
   * fixed at construction, so a new zoom needs a new adapter.
   */
  private Map<String, String>[] rangeMaps;
  private LayerHost host;
  private ItemActionListener callback;


  /**
   * Implemented by the Context given to the adapters; receives the description of the row whose
   * info button was tapped.
   */
  public static interface ItemActionListener {
    public void onInfoClick(String description);
  }

  public CategoryAdapter(Context context, String selectedCategory, double zoom, String layer,
          LayerHost host) {

    super(context, 2131492982);
    this.host = host;
    // Throws ClassCastException here if the context does not implement ItemActionListener.
    this.callback = (ItemActionListener) context;
    // Math.round rounds to the nearest long before lookup, e.g. 12.4 gives 12 and 12.5 gives 13.
    this.rangeMaps = buildRangeMaps(selectedCategory, Math.round(zoom));
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  /**
   * Accessor for the callback of the given adapter.
   */
  static ItemActionListener getCallback(CategoryAdapter adapter) {
    return adapter.callback;
  }

  /**
   * Accessor for the host of the given adapter, used by the row listeners.
   */
  static LayerHost getHost(CategoryAdapter adapter) {
    return adapter.host;
  }

  /**
   * @param zoom
   * @return array of maps indexed by 0 => maps labels, 1 => map visibility
   * status defining if a layer is visible in the current map zoom or not
   */
  private Map<String, String>[] buildRangeMaps(String selectedCategory, long zoom) {
    return RangeFormatter.buildRangeMaps(selectedCategory, getContext(), zoom);
  }

  /**
   * Replaces the content of this adapter
   *
   * @param list replacement content
   */
  public void replaceAll(List<CategoryItem> list) {
    // A null list leaves the adapter empty rather than failing.
    clear();
    if (list != null) {
      this.addAll(list);
    }
  }

  /**
   * Swaps the content of this adapter with the elements in the list.
   *
   * @param list
   * @return the elements replaced from this adapter
   */
  public List<CategoryItem> swapItems(List<CategoryItem> list) {
    // Copies the current items before replaceAll clears them, so the caller gets back the old
    // content.
    List<CategoryItem> elements = new ArrayList<>();
    for (int i = 0; i < this.getCount(); i++) {
      elements.add(getItem(i));
    }
    replaceAll(list);
    return elements;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    // Reuses the recycled row when one is given and inflates a new one only otherwise.
    if (convertView == null) {
      convertView = inflater.inflate(2131492982, parent, false);
    }

    final CategoryItem category = (CategoryItem) getItem(position);
    // With no item the row is returned without being filled.
    if (category == null) {
      Log.d(TAG, "Could not get the item at position " + position);
      return convertView;
    }

    LinearLayout line1 = convertView.findViewById(R.id.category_list_item_line1);
    CheckBox checkbox = convertView.findViewById(R.id.category_list_item_checkbox);
    TextView textViewName = convertView.findViewById(R.id.textViewName);

    ImageButton imageButtonInfo = convertView.findViewById(2131296825);
    ImageButton imageButtonAction = convertView.findViewById(2131296826);

    final String description = category.getDescription();

    // The info button shows only for a non-empty description.
    if (description == null || description.isEmpty()) {
      imageButtonInfo.setVisibility(View.GONE);
    } else {
      imageButtonInfo.setVisibility(View.VISIBLE);
    }

    // The listener is set on every bind so a recycled row does not keep the description of the row
    // it showed before.
    imageButtonInfo.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        callback.onInfoClick(description);
      }
    });

    imageButtonAction.setVisibility(View.VISIBLE);
    // Reports the adapter position rather than the item; taps do nothing while no host is set.
    imageButtonAction.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (getHost(CategoryAdapter.this) != null) {
          getHost(CategoryAdapter.this).onDone(position);
        }
      }
    });

    // Keeps the start padding and zeroes the top, end and bottom padding.
    line1.setPadding(line1.getPaddingStart(), 0, 0, 0);

    TextView textViewRange = convertView.findViewById(R.id.textViewRange);

    // Every bind sets these states explicitly, so a recycled row starts from the same state
    // whatever it showed before.
    convertView.findViewById(R.id.category_list_item_progressBar).setVisibility(View.GONE);
    convertView.setEnabled(true);
    convertView.setVisibility(View.VISIBLE);
    textViewName.setVisibility(View.VISIBLE);
    textViewRange.setEnabled(true);
    textViewRange.setVisibility(View.VISIBLE);

    textViewName.setText(category.getViewName());
    checkbox.setChecked(category.isVisible());

    // The view name is the key into both maps; a name missing from them gives a null label and
    // parseBoolean(null) is false, so the row is grayed.
    String rangeCompareName = category.getViewName();

    // set the range string
    textViewRange.setText(rangeMaps[0].get(rangeCompareName));

    // highlight categories visible at the current zoom
    boolean enable = Boolean.parseBoolean(rangeMaps[1].get(rangeCompareName));
    // E.g. a range of 10 - 15 at zoom 12 gives "true" and black text, while zoom 16 gives "false"
    // and gray; the name stays enabled in both cases, so only its color changes.
    if (enable) {
      textViewName.setEnabled(true);
      textViewName.setTextColor(Color.BLACK);
    } else {
      textViewName.setEnabled(true);
      textViewName.setTextColor(Color.GRAY);
    }
    textViewRange.setEnabled(enable);

    // default layers are always shown
    Context context = getContext();
    String currentLayerName = category.getViewName();
    // Runs after the zoom check so these two names are always black with a fixed label, whatever
    // their range map entry says.
    if (ObrovexLayer.getLayerName(context).equals(currentLayerName) || SurveyRenderer.getDefaultName(context).equals(currentLayerName)) {
      textViewName.setEnabled(true);
      textViewName.setTextColor(Color.BLACK);
      textViewRange.setEnabled(true);
      textViewRange.setText(getContext().getString(2131886707));
      imageButtonAction.setVisibility(View.VISIBLE);
    }
    return convertView;
  }
}
