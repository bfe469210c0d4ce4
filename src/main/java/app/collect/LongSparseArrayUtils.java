/*
 * Exposes the keys of a LongSparseArray as a Kotlin LongIterator. It walks storage indices from 0
 * upward and rereads size on every hasNext, so the walk follows the array's current contents.
 */
package app.collect;

import android.util.LongSparseArray;

import kotlin.collections.LongIterator;

public final class LongSparseArrayUtils {
    public static final <T> LongIterator iterator(final LongSparseArray<T> longSparseArray) {
        return new LongIterator() {
            private int index;

            @Override
            public long nextLong() {
                int index = this.index;
                this.index = index + 1;
                // The cursor is post-incremented, so the first call returns the key at index 0.
                return longSparseArray.keyAt(index);
            }

            @Override
            public boolean hasNext() {
                return this.index < longSparseArray.size();
            }
        };
    }
}
