/*
 * Unchecked error base that keeps the offending fragment with its message, readable later through
 * the final getFragment accessor.
 */
package app.fragment.error;

import androidx.fragment.app.Fragment;

public abstract class FragmentException extends RuntimeException {
    private final Fragment fragment;

    public FragmentException(Fragment fragment, String message) {
        super(message);

        this.fragment = fragment;
    }

    public final Fragment getFragment() {
        return this.fragment;
    }
}
