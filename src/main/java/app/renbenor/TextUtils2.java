package app.renbenor;

/**
 * Utility class providing additional text manipulation methods.
 * <p>
 * This class adds string validation methods not available in Android's TextUtils.
 * </p>
 */
public class TextUtils2 {

    /**
     * Checks if a string is not blank (has actual content).
     * <p>
     * Returns true if the string is not null and contains at least one
     * non-whitespace character. Leading and trailing whitespace are ignored.
     * </p>
     * <p>
     * This method is complementary to {@link android.text.TextUtils#isEmpty(CharSequence)},
     * which checks for null or empty strings but not whitespace-only strings.
     * </p>
     * <p>
     * Example usage:
     * <pre>
     * TextUtils2.isNotBlank(null)    // false
     * TextUtils2.isNotBlank("")      // false
     * TextUtils2.isNotBlank("  ")    // false
     * TextUtils2.isNotBlank("text")  // true
     * TextUtils2.isNotBlank(" text ") // true (whitespace is trimmed)
     * </pre>
     * </p>
     *
     * @param cs The string to check (may be null)
     * @return true if the string is not null and not blank, false otherwise
     */
	public static boolean isNotBlank(final String cs) { return cs != null && cs.trim().length() > 0; }
}
