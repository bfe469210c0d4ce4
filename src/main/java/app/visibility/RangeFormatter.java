package app.visibility;

import app.util.TaskModelHelper;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class RangeFormatter {

  /**
   * @param zoom  the current zoom
   * @param range the scale range
   * @return array of Strings consisting of: index 0: the range string,
   * index 1: a boolean stating if visible in the current zoom or not
   */
  public static String[] formatRange(Context context, long zoom, Long[] range) {

    String rangeString;
    boolean visible;

    if (range == null) {
      return new String[]{context.getString(2131886708) + "?", "false"};
    }
    // A null lower bound means no range, visible at every zoom; range[1] is then not read.
    if (range[0] == null) {
      // no range set: always shown
      rangeString = context.getString(2131886707);
      visible = true;
    } else {
      rangeString = context.getString(2131886708) + " " + range[0] + " - " + range[1];
      // Bounds are inclusive: zoom 5 in range 5 - 10 is visible, 4 and 11 are not.
      visible = (zoom < range[0] || zoom > range[1]) ? false : true;
    }
    return new String[]{rangeString, String.valueOf(visible)};
  }

  /**
   * @param context
   * @param zoom
   * @return array of maps indexed by 0 => maps labels, 1 => map visibility
   * status defining if a layer is visible in the current map zoom or not
   */
  public static Map<String, String>[] buildRangeMaps(String key, Context context, long zoom) {
    Map<String, Long[]> rangeMap = TaskModelHelper.getViewScaleRanges(key);
    Map<String, String> newRangeMap = new HashMap<>(rangeMap.size());
    // <k, v> = <layer_name, visibility in current zoom?>
    Map<String, String> visibilityStatusMap = new HashMap<>(rangeMap.size());

    for (Map.Entry<String, Long[]> entry : rangeMap.entrySet()) {
      String[] results = RangeFormatter.formatRange(context, zoom, entry.getValue());
      newRangeMap.put(entry.getKey(), results[0]);
      visibilityStatusMap.put(entry.getKey(), results[1]);
    }
    return new Map[]{newRangeMap, visibilityStatusMap};
  }
}
