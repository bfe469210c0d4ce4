/*
 * Fragment error for a call that sets the user-visible hint; both the message and a field record
 * the requested boolean value.
 */
package app.fragment.error;

import androidx.fragment.app.Fragment;

public final class SetUserVisibleHintException extends FragmentException {
    private final boolean userVisibleHint;

    public SetUserVisibleHintException(Fragment fragment, boolean isVisibleToUser) {
        super(fragment, "Attempting to set user visible hint to " + isVisibleToUser + " for fragment " + fragment);

        userVisibleHint = isVisibleToUser;
    }
}
