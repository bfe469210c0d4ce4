/*
 * Holds, in insertion order, the pooling-container listeners of one view. ViewListeners stores it
 * as a view tag. Duplicates are kept, and each removal drops only the first equal entry.
 */
package app.viewlisteners;

import androidx.customview.poolingcontainer.PoolingContainerListener;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

final class ViewListenerHolder {
    private final ArrayList<PoolingContainerListener> listeners = new ArrayList<>();

    public final void addListener(PoolingContainerListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.listeners.add(listener);
    }

    public final void removeListener(PoolingContainerListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.listeners.remove(listener);
    }
}
