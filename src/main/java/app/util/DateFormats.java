/*
 * Formats dates as zero-padded day.month.four-digit-year text, with or without time, in the
 * default locale. It also parses strings with a caller-given pattern. Null or bad input gives an
 * empty string or null instead of an exception.
 */
package app.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class DateFormats {

  public static String formatDate(Date date) {
    if (date == null) {
      return "";
    } else {
      // A new SimpleDateFormat is built per call because that class holds mutable state and must
      // not be shared between threads.
      SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
      return sdf.format(date);
    }
  }

  /**
   * Returns null for null or blank text and for text the pattern cannot parse; the ParseException
   * is only printed.
   */
  public static Date parseDate(String strDate, String strFormat){
    if (StringUtils.isNotBlank(strDate)) {
      DateFormat df = new SimpleDateFormat(strFormat, Locale.getDefault());
      try {
        Date d = df.parse(strDate);
        return d;
      } catch (ParseException e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  public static String formatDateTime(Date date) {
    if (date == null) {
      return "";
    } else {
      SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
      return sdf.format(date);
    }
  }
}
