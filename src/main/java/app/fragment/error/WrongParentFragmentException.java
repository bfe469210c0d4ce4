/*
 * Fragment error for nesting a fragment into a container inside another fragment's view without
 * going through that parent's child fragment manager. The message names the fragment, the expected
 * parent and the container ID, and the last two are kept as fields.
 */
package app.fragment.error;

import androidx.fragment.app.Fragment;

public final class WrongParentFragmentException extends FragmentException {
    private final int containerId;
    private final Fragment expectedParentFragment;

    public WrongParentFragmentException(
            Fragment fragment, Fragment expectedParentFragment, int containerId
    ) {
        super(
            fragment,
            "Attempting to nest fragment " + fragment + " within the view of parent fragment " + expectedParentFragment + " via container with ID " + containerId
                    + " without using parent's childFragmentManager"
    );

        this.expectedParentFragment = expectedParentFragment;
        this.containerId = containerId;
    }
}
