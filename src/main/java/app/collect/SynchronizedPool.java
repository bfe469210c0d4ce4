/*
 * Makes the androidx SimplePool usable from several threads by running each acquire and release
 * inside one private lock object.
 */
package app.collect;

import androidx.core.util.Pools.SimplePool;

import kotlin.jvm.internal.Intrinsics;

public class SynchronizedPool<T> extends SimplePool<T> {
    private final Object lock = new Object();

    public SynchronizedPool(int maxPoolSize) {
        super(maxPoolSize);
    }

    @Override
    public T acquire() {
        T acquire;
        synchronized (this.lock) {
            acquire = super.acquire();
        }
        return acquire;
    }

    @Override
    public boolean release(T instance) {
        boolean release;
        // A null instance is rejected here, before the lock is taken.
        Intrinsics.checkNotNullParameter(instance, "instance");
        synchronized (this.lock) {
            release = super.release(instance);
        }
        return release;
    }
}
