package app.coroutine;

import E5.B0_2;
import E5.CoroutineScope;

import l5.CoroutineContext;

import u5.Intrinsics;

/**
 * Closing this scope passes its context to B0_2.f; the scope holds no other state.
 */
public final class CloseableScope implements AutoCloseable, CoroutineScope {

    private final CoroutineContext coroutineContext;

    public CloseableScope(CoroutineContext coroutineContext) {
        Intrinsics.checkNotNullParameter(coroutineContext, "coroutineContext");
        this.coroutineContext = coroutineContext;
    }

    @Override
    public void close() {
        // Called on every close(), including repeated ones.
        B0_2.f(getCoroutineContext(), null, 1, null);
    }

    @Override
    public CoroutineContext getCoroutineContext() {
        return coroutineContext;
    }
}
