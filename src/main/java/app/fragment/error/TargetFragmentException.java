/*
 * Abstract grouping for target-fragment errors that passes the fragment and message unchanged to
 * the fragment error base.
 */
package app.fragment.error;

import androidx.fragment.app.Fragment;

public abstract class TargetFragmentException extends FragmentException {
    public TargetFragmentException(Fragment fragment, String message) {
        super(fragment, message);
    }
}
