/*
 * Fills a list with one row per LayerItem, showing a checkbox, the name, a scale-range label and
 * an info button; the action button is hidden. Each bind computes the row's range through
 * resolveRange and RangeFormatter at the scale rounded once in the constructor, and grays names
 * outside that range. Two measurement layer names follow a fixed rule below 5000 instead. Info
 * taps go to the context as a CategoryAdapter.ItemActionListener.
 */
package app.visibility;

import de.garverex.android.map.R;
import app.util.TaskModelHelper;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import logging.Logger;
import app.render.SurveyRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LayerRangeAdapter extends ArrayAdapter<LayerItem> {

  private static final String TAG = LayerItem.class.getSimpleName();
  private final LayoutInflater inflater;
  private String key;
  /**
   * Rounded to the nearest long once, e.g. 4999.6 becomes 5000.
   */
  private long scale;
  private CategoryAdapter.ItemActionListener callback;

  public LayerRangeAdapter(Context context, String keyCategory, double scale, boolean isGlobalVisible, String selectedLayer) {
    super(context, 2131492982);
    // Throws ClassCastException if the context does not implement the listener.
    this.callback = (CategoryAdapter.ItemActionListener) context;
    this.key = keyCategory;
    this.scale = Math.round(scale);
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  /**
   * Accessor for the callback of the given adapter.
   */
  static CategoryAdapter.ItemActionListener getCallback(LayerRangeAdapter adapter) {
    return adapter.callback;
  }

  /**
   * @param key
   * @param zoom      the current zoom
   * @param layerItem the item holding a layer or a category
   * @return the range string and whether it is visible in the current zoom
   */
  private String[] resolveRange(String key, long zoom, LayerItem layerItem) {
    // Returns the RangeFormatter pair of label and "true"/"false"; a null range gives the label
    // followed by "?" and "false".
    Long[] range;
    if (layerItem.getLayer() != null) {
      range = TaskModelHelper.getScaleRange(layerItem.getLayer());
    } else {
      // we should have one element
      boolean warn = false;
      // Collects the ranges of all of the category's layerables.
      Map<String, Long[]> rangeMap = TaskModelHelper.buildScaleRanges(TaskModelHelper.getLayerablesOf(layerItem.getCategory()), warn);
      if (rangeMap == null) {
        Logger.log("could not determine visibility ranges");
        range = null;
      } else if (rangeMap.size() == 0 || rangeMap.size() > 1) {
        Logger.log("no or more than one visibility ranges (" + rangeMap.size() + ")");
        range = null;
      } else {
        range = rangeMap.entrySet().iterator().next().getValue();
      }
    }
    return RangeFormatter.formatRange(getContext(), zoom, range);
  }

  /**
   * Replaces the content of this adapter
   *
   * @param list replacement content
   */
  public void replaceAll(List<LayerItem> list) {
    // A null list leaves the adapter empty.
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
  public List<LayerItem> swapItems(List<LayerItem> list) {
    // Copies the current items before replaceAll clears them and returns the old content.
    List<LayerItem> elements = new ArrayList<>();

    for (int i = 0; i < this.getCount(); i++) {
      elements.add(getItem(i));
    }
    replaceAll(list);
    return elements;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = inflater.inflate(2131492982, parent, false);
    }

    final LayerItem layerItem = (LayerItem) getItem(position);
    if (layerItem == null) {
      Log.d(TAG, "Could not get the item at position " + position);
      return convertView;
    }

    CheckBox checkbox = convertView.findViewById(R.id.category_list_item_checkbox);
    TextView textViewName = convertView.findViewById(R.id.textViewName);
    TextView textViewRange = convertView.findViewById(R.id.textViewRange);
    ImageButton imageButtonInfo = convertView.findViewById(2131296825);

    final String description = layerItem.getDescription();
    if (description == null || description.isEmpty()) {
      imageButtonInfo.setVisibility(View.GONE);
    } else {
      imageButtonInfo.setVisibility(View.VISIBLE);
    }

    // Set on every bind so a recycled row reports this row's description.
    imageButtonInfo.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        callback.onInfoClick(description);
      }
    });
    // Sets 16 px of end padding and no other padding.
    imageButtonInfo.setPadding(0, 0, 16, 0);

    // Every bind resets these states so a recycled row starts from the same state.
    convertView.findViewById(R.id.category_list_item_progressBar).setVisibility(View.GONE);
    convertView.setEnabled(true);
    convertView.setVisibility(View.VISIBLE);
    textViewName.setVisibility(View.VISIBLE);
    textViewRange.setEnabled(true);
    textViewRange.setVisibility(View.VISIBLE);

    textViewName.setText(layerItem.getName2());
    checkbox.setChecked(layerItem.isVisible());

    // The action button is hidden for every row of this adapter.
    ImageButton imageButtonAction = convertView.findViewById(2131296826);
    imageButtonAction.setVisibility(View.GONE);

    // set the range string
    String[] xInfo = resolveRange(key, scale, layerItem);
    textViewRange.setText(xInfo[0]);
    // highlight layers visible at the current zoom
    boolean enable = Boolean.parseBoolean(xInfo[1]);
    // E.g. a range of 100 - 2000 at scale 1500 gives black text, while scale 2500 gives gray; the
    // name stays enabled either way.
    if (enable) {
      textViewName.setEnabled(true);
      textViewName.setTextColor(Color.BLACK);
    } else {
      textViewName.setEnabled(true);
      textViewName.setTextColor(Color.GRAY);
    }
    textViewRange.setEnabled(enable);

    // special handling of measurement layers
    Context ctx = getContext();
    String name = layerItem.getName2();
    // The two measurement names ignore the computed range and are active only below 5000, e.g.
    // scale 4999 is black while 5000 is gray, with a fixed "0 - 5000" label.
    if (SurveyRenderer.getLengthText(ctx).equals(name) || SurveyRenderer.getAreaLabel(ctx).equals(name)) {
      enable = scale < 5000;
      textViewName.setEnabled(enable);
      textViewName.setTextColor(enable ? Color.BLACK : Color.GRAY);
      textViewRange.setEnabled(enable);
      textViewRange.setText(ctx.getString(2131886708) + " " + "0 - 5000");
      imageButtonAction.setVisibility(View.GONE);
    }
    return convertView;
  }
}
