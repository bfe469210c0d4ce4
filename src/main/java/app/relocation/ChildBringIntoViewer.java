package app.relocation;

import g5.Unit;

import k0.i_2;

import l5.Continuation;

public interface ChildBringIntoViewer {
    /**
     * Takes a fixed rect, where BringIntoViewer takes a provider.
     */
    Object bringChildIntoView(i_2 rect, Continuation<? super Unit> continuation);
}
