package app.relocation;

import D0.j_2;

import g5.Unit;

import k0.i_2;

import l5.Continuation;

public final class RelocationDefaults {

    /**
     * Passes its arguments unchanged to bringIntoViewImplDefault, flags included.
     */
    public static Object bringIntoViewWithDefaults(
            final j_2 $this, final i_2 targetRect, final Continuation continuation, final int flags, final Object defaultFlag) {

        return RelocationImpl.bringIntoViewImplDefault($this, targetRect, continuation, flags, defaultFlag);
    }

    /**
     * Passes straight through to bringIntoViewImpl.
     */
    public static final Object bringIntoView(final j_2 node, final i_2 rect, final Continuation<? super Unit> $completion) {
        return RelocationImpl.bringIntoViewImpl(node, rect, $completion);
    }
}
