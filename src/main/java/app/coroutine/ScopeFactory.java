package app.coroutine;

import E5.T0_2;
import E5.b0_2;

import g5.m_2;

import l5.CoroutineContext;
import l5.j_2;

public final class ScopeFactory {

    public static final CloseableScope createScope() {
        // Falls back to an empty context if the dispatcher is not available.
        CoroutineContext baseContext;
        // Only m_2 and IllegalStateException trigger the fallback; any other exception reaches the
        // caller.
        try {
            baseContext = b0_2.c().D();
        } catch (final m_2 | IllegalStateException e) {
            baseContext = j_2.b;
        }

        // The result of T0_2.b is combined into both the normal and the fallback context.
        return new CloseableScope(baseContext.a0(T0_2.b(null, 1, null)));
    }
}
