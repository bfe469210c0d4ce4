package app.viewlisteners;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

/**
 * Listeners are kept in insertion order and duplicates are allowed; remove drops only the first
 * equal entry.
 */
final class ViewListenerHolder {
    private final ArrayList<ViewListener> listeners = new ArrayList<>();

    public final void addListener(ViewListener listener) {
        Intrinsics.f(listener, "listener");
        this.listeners.add(listener);
    }

    public final void removeListener(ViewListener listener) {
        Intrinsics.f(listener, "listener");
        this.listeners.remove(listener);
    }
}
