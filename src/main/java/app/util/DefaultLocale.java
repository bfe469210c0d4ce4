/*
 * Holds the default locale as read once, when the class is first loaded. Later changes to the
 * system locale show up only if code reassigns the public field.
 */
package app.util;

import java.util.Locale;

public class DefaultLocale {
  public static Locale currentLocale = Locale.getDefault();
}
