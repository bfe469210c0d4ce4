/*
 * Fetches localized text from one resource bundle that is picked at construction. If the requested
 * locale is not found, it falls back to the bare language and then to the root locale. Unknown
 * keys are logged and returned marked with '!' rather than thrown as errors.
 */
package app.i18n;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;

public class LocalizedStrings {
    private final static Logger LOG = LoggerFactory.getLogger(LocalizedStrings.class);
    public final static Locale DEFAULT_LOCALE = Locale.getDefault();
    private final ResourceBundle bundle;

    public LocalizedStrings(Locale locale, String bundleName) {
        bundle = loadBundle(bundleName, locale);
     }

    /**
     * Tries the full locale first, then one built from its language alone (de_DE becomes de), then
     * Locale.ROOT. A MissingResourceException from the root attempt reaches the constructor
     * uncaught.
     */
    private ResourceBundle loadBundle(String bundleName, Locale locale) {
        Locale backupLocale;
        try {
            return ResourceBundle.getBundle(bundleName, locale);
        } catch (MissingResourceException e1) {
            backupLocale = new Locale(locale.getLanguage());
            LOG.info(String.format("ResourceBundle '%s' not found for locale '%s'. Using backup locale '%s'.", bundleName, locale, backupLocale), e1);

            try {
                return ResourceBundle.getBundle(bundleName, backupLocale);
            } catch (MissingResourceException e2) {
                LOG.info(String.format("ResourceBundle '%s' not found for locale '%s'. Using root locale '%s'.", bundleName, locale, Locale.ROOT), e2);
                return ResourceBundle.getBundle(bundleName, Locale.ROOT);
            }
        }
    }

    public String getString(String key) {
        String value = null;
        try {
            value = bundle.getString(key);
        } catch (Exception e) {
          LOG.error(String.format("Unknown I18N Key: %s",key), e);
        }
        // A null value falls back to the key with a '!' prefix, so a missing key "title" returns
        // "!title".
        return StringUtils.defaultString(value, '!' + key);
    }


}
