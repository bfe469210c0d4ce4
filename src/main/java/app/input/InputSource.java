/*
 * Wraps an int input-source code with value semantics: two instances are equal when their codes
 * match. Static helpers do the same work on bare ints, so callers that hold only the raw code can
 * compare, hash or print it, and the instance methods delegate to these helpers. The two named
 * codes are exposed through getTouch, getKeyboard and the Companion.
 */
package app.input;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class InputSource {
    public static final Companion Companion = new Companion(null);
    private final int value;

    public static int raw(int value) {
        return value;
    }

    public static boolean equals(int value, Object other) {
        if (!(other instanceof InputSource)) {
            return false;
        }
        return value == ((InputSource) other).getValue();
    }

    public static final boolean equals(int value, int other) {
        return value == other;
    }

    public static int hashCode(int value) {
        return Integer.hashCode(value);
    }

    public static String toString(int value) {
        // Only codes 1 and 2 have names; any other code, for example 0 or 3, prints as "Error".
        return equals(value, TOUCH) ? "Touch" : equals(value, KEYBOARD) ? "Keyboard" : "Error";
    }

    @Override
    public boolean equals(Object other) {
        return equals(this.value, other);
    }

    @Override
    public int hashCode() {
        return hashCode(this.value);
    }

    private InputSource(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }

    public static final int getTouch() {
        return TOUCH;
    }

    public static final int getKeyboard() {
        return KEYBOARD;
    }

    @Override
    public String toString() {
        return toString(this.value);
    }

    /**
     * These are assigned after the Companion instance is created, but nothing reads them during
     * that construction, so getTouch and getKeyboard return 1 and 2.
     */
    private static final int TOUCH = raw(1);
    private static final int KEYBOARD = raw(2);

    /**
     * Creates a new wrapper on every call and accepts any code, not only the two named ones.
     */
    public static final InputSource of(int value) {
        return new InputSource(value);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final int getKeyboard() {
            return InputSource.getKeyboard();
        }

        public final int getTouch() {
            return InputSource.getTouch();
        }

        private Companion() {
        }
    }
}
