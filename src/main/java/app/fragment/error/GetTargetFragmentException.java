/*
 * Target-fragment error for reading a fragment's target, with a message naming only that fragment.
 */
package app.fragment.error;

import androidx.fragment.app.Fragment;

public final class GetTargetFragmentException extends TargetFragmentException {
    public GetTargetFragmentException(Fragment fragment) {
        super(fragment, "Attempting to get target fragment from fragment " + fragment);
    }
}
