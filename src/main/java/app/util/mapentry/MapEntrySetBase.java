/*
 * Abstract mutable set of map entries whose contains and remove accept any object, return false
 * for anything that is not a Map.Entry, and pass entries to the subclass's containsMapEntry and
 * removeMapEntry.
 */
package app.util.mapentry;

import kotlin.collections.AbstractMutableSet;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public abstract class MapEntrySetBase<E extends Map.Entry<? extends K, ? extends V>, K, V> extends AbstractMutableSet<E> {

    public abstract boolean containsMapEntry(Map.Entry<? extends K, ? extends V> entry);

    public abstract boolean removeMapEntry(Map.Entry<?, ?> entry);

    public final boolean containsEntry(E element) {
        Intrinsics.checkNotNullParameter(element, "element");
        return containsMapEntry(element);
    }

    @Override
    public final boolean contains(Object element) {
        if (!(element instanceof Map.Entry)) {
            return false;
        }
        // The cast to E is unchecked, so any Map.Entry reaches containsMapEntry.
        return containsEntry((E) (Map.Entry) element);
    }

    @Override
    public final boolean remove(Object o) {
        if (!(o instanceof Map.Entry)) {
            return false;
        }
        return removeMapEntry((Map.Entry) o);
    }
}
