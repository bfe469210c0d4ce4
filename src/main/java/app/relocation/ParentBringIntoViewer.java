package app.relocation;

import g5.Unit;

import k0.i_2;

import l5.Continuation;

public interface ParentBringIntoViewer {
    /**
     * calculateRectInParent takes and returns an i_2 rect.
     */
    Object bringIntoViewParent(t5.a_2<i_2> boundsProvider, Continuation<? super Unit> continuation);

    i_2 calculateRectInParent(i_2 rect);
}
