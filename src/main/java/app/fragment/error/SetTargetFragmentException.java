/*
 * Target-fragment error for setting a target; the message names the target, the request code and
 * the fragment, and the target and code are also kept as fields.
 */
package app.fragment.error;

import androidx.fragment.app.Fragment;

public final class SetTargetFragmentException extends TargetFragmentException {
    private final Fragment targetFragment;
    private final int requestCode;

    public SetTargetFragmentException(Fragment fragment, Fragment targetFragment, int requestCode) {
        super(
                fragment,
                "Attempting to set target fragment " + targetFragment + " with request code " + requestCode + " for fragment " + fragment
        );

        this.targetFragment = targetFragment;
        this.requestCode = requestCode;
    }
}
