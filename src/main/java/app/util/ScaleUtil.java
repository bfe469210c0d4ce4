package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

import de.garverex.android.map.R;

/**
 * Collection of static utility methods.
 *
 */
public class ScaleUtil {

    public final static String[] EMPTY_STRINGS = new String[0];

    /**
     * Gzips the UTF-8 bytes of the string and returns them as single-line Base64, so the result
     * can be stored or sent as plain text. A null input gives null rather than an exception.
     */
    public static String compressBase64(String string) throws IOException {
        if (string == null)
            return null;

        ByteArrayInputStream in;
        ByteArrayOutputStream out;
        GZIPOutputStream gzip = null;
        try {
            byte[] inBytes = string.getBytes(StandardCharsets.UTF_8);
            in = new ByteArrayInputStream(inBytes);
            out = new ByteArrayOutputStream();
            gzip = new GZIPOutputStream(out);

            byte[] buffer = new byte[512];
            int length;
            while ((length = in.read(buffer, 0, buffer.length)) != -1) {
                gzip.write(buffer, 0, length);
            }

            // Closing the gzip stream writes the trailer, so this has to happen before reading the
            // buffer. Setting the field to null keeps the finally block from closing it a second
            // time.
            gzip.close();
            gzip = null;

            byte[] outBytes = out.toByteArray();

            // NO_WRAP leaves out line breaks, so the encoded result is one continuous line.
            int mode = Base64.NO_WRAP;
            return new String(Base64.encode(outBytes, mode));
        } finally
        {
            // Only reached when an exception was thrown before the normal close. The stream is
            // still closed, and any exception from that close replaces the original one.
            if (gzip != null) {
                gzip.close();
            }
        }
    }

    /**
     * Returns whether the given string is not <code>null</code> and contains any non-whitespace characters.
     *
     * @param string  the string to check
     * @return whether the given string is not <code>null</code> and contains any non-whitespace characters
     */
    public static boolean isNotBlank(String string) {
        return (string != null && string.trim().length() > 0);
    }

    /**
     * Converts a localized string representation of a number into a Double if possible.
     * @param string  the string representation
     * @return the parsed double; null if the given string is null or empty
     * @throws NumberFormatException if the string could not be parsed
     */
    public static Double parseLocalizedDouble(Context ctx, String string) {
        if (string != null && string.length() != 0) {
            // A comma in the localized decimal separator resource is taken as the cue that input
            // uses commas. They are turned into dots, because Double.valueOf only accepts a dot.
            boolean isGermanLocale = ctx.getString(R.string.decimal_separator)
                    .contains(",");
            if (isGermanLocale) {
                // Every comma is replaced, so grouped input such as "1,234,5" becomes "1.234.5"
                // and fails to parse.
                string = string.replace(',', '.');
            }

            return Double.valueOf(string);
        }
        return null;
    }

    /**
     * Returns a formatted string of a double value with the given precision and the current default locale.
     *
     * @param value the value to format
     * @param decimals number of decimal places
     * @return a formatted string of the given value
     */
    public static String formatDecimal(double value, int decimals) {
        // Fraction digits are fixed at exactly the given count and grouping is turned off. With
        // two decimals in a German locale, 1234.5 becomes "1234,50".
        DecimalFormat format =
                (DecimalFormat) NumberFormat.getInstance(DefaultLocale.currentLocale);
        format.setGroupingUsed(false);
        format.setMaximumFractionDigits(decimals);
        format.setMinimumFractionDigits(decimals);
        return format.format(value);
    }

    /**
     * Returns a formatted string of the given double value with the current default locale and a
     * precision of two decimal places. For a <code>null</code> argument it returns <code>null</code>.
     *
     * @param f  the double value to format
     * @return   a formatted string representation of the given double value
     */
    public static String formatDouble(Double f) {
        return f == null ? null : formatDecimal(f, 2);
    }

    /**
     * Returns a formatted string of the given float value with the current default locale and a
     * precision of two decimal places. For a <code>null</code> argument it returns <code>null</code>.
     *
     * @param f  the float value to format
     * @return   a formatted string representation of the given float value
     */
    public static String formatFloat(Float f) {
        return f == null ? null : formatDecimal(f, 2);
    }

    /**
     * Returns a formatted string of the given date according to the current default locale. For a <code>null</code>
     * argument it returns an empty string.
     *
     * @param date the date to format
     * @return     a formatted string representation of the given date
     */
    public static String formatDate(Date date) {
        // Unlike formatDouble and formatFloat, a null date gives an empty string here, not null.
        return date == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM, DefaultLocale.currentLocale)
                .format(date);
    }

    /**
     * Returns a formatted string of the given date in the fixed pattern dd.MM.yyyy.
     * For i18n (served by UI) use formatDate(Date) which will use currently
     * set local.
     *
     * @param date the date to format
     * @return     a formatted string representation of the given date
     */
    @Deprecated
    @SuppressLint("SimpleDateFormat")
    public static String formatDateDotted(Date date) {
        return date == null ? "" : new SimpleDateFormat("dd.MM.yyyy").format(date);
    }
}
