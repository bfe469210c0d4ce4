/*
 * Wraps a coroutine context as a scope that can be passed wherever an AutoCloseable is expected,
 * so closing it cancels the Job in that context.
 */
package app.coroutine;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.JobKt;

import kotlin.coroutines.CoroutineContext;

import kotlin.jvm.internal.Intrinsics;

/**
 * Closing this scope passes its context to JobKt.cancel; the scope holds no other state.
 */
public final class CloseableScope implements AutoCloseable, CoroutineScope {

    private final CoroutineContext coroutineContext;

    public CloseableScope(CoroutineContext coroutineContext) {
        Intrinsics.checkNotNullParameter(coroutineContext, "coroutineContext");
        this.coroutineContext = coroutineContext;
    }

    @Override
    public void close() {
        // A null cause lets kotlinx use its default cancellation exception, and calling close
        // again has no further effect.
        JobKt.cancel(getCoroutineContext(), null);
    }

    @Override
    public CoroutineContext getCoroutineContext() {
        return coroutineContext;
    }
}
