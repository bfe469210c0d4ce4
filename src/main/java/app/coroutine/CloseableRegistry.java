package app.coroutine;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import androidx.lifecycle.viewmodel.internal.SynchronizedObject;

import kotlin.jvm.internal.Intrinsics;

/**
 * A registry for {@link AutoCloseable} resources, held under keys or without keys,
 * which closes all of them on {@link #closeAll()}.
 */
public final class CloseableRegistry {

    private final SynchronizedObject lock = new SynchronizedObject();
    private final Map<String, AutoCloseable> keyedCloseables = new LinkedHashMap<>();
    private final Set<AutoCloseable> closeables = new LinkedHashSet<>();
    /**
     * Volatile so that closeAll on one thread is seen by addCloseable on another without taking
     * the lock.
     */
    private volatile boolean closed;

    public CloseableRegistry() {
    }

    public static final void closeOne(CloseableRegistry registry, AutoCloseable closeable) {
        registry.closeQuietly(closeable);
    }

    public static final Set<AutoCloseable> getCloseables(CloseableRegistry registry) {
        return registry.closeables;
    }

    public static final Map<String, AutoCloseable> getKeyedCloseables(CloseableRegistry registry) {
        return registry.keyedCloseables;
    }

    /**
     * Adds a closeable to the registry, associated with a unique key. If a closeable with the same
     * key already exists, the old one is replaced and closed.
     *
     * @param key      The unique identifier for the closeable.
     * @param closeable The closeable resource to add.
     */
    public final void addCloseable(String key, AutoCloseable closeable) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(closeable, "closeable");
        // Once closed, new closeables are never stored. Each is closed right away instead.
        if (this.closed) {
            // Registry already closed → close immediately
            closeQuietly(closeable);
            return;
        }
        AutoCloseable prev;
        synchronized (this.lock) {
            // Re-adding the same instance under its own key returns it as prev, so it gets closed.
            prev = getKeyedCloseables(this).put(key, closeable);
        }
        // Close the replaced closeable outside of the lock.
        closeQuietly(prev);
    }

    /** Closes all registered closeables (both keyed and unkeyed). */
    public final void closeAll() {
        if (this.closed) return;
        // Set before the loops, so later calls return at once even if a close below throws.
        this.closed = true;
        synchronized (this.lock) {
            for (AutoCloseable c : getKeyedCloseables(this).values()) {
                // A close that throws ends the loop, and the remaining closeables stay open.
                closeOne(this, c);
            }
            for (AutoCloseable c : getCloseables(this)) {
                closeOne(this, c);
            }
            getCloseables(this).clear();
        }
    }

    /**
     * Retrieves a closeable by its key.
     *
     * @param key The key of the closeable to retrieve.
     * @param <T> The expected type of the closeable.
     * @return The closeable instance, or null if not found.
     */
    public final <T extends AutoCloseable> T getCloseable(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        synchronized (this.lock) {
            // Unchecked: a wrong T fails with ClassCastException where the caller assigns the
            // result, not here.
            @SuppressWarnings("unchecked")
            T c = (T) getKeyedCloseables(this).get(key);
            return c;
        }
    }

    private final void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) return;
        try {
            // Any checked failure from close is rethrown wrapped in RuntimeException. A null
            // closeable is a no-op.
            closeable.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
