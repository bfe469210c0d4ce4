package app.relocation;

import B0.v_2;

import g5.Unit;

import k0.i_2;

import l5.Continuation;

public interface BringIntoViewer {
    /**
     * The bounds come from a provider, so they are read only when this call runs.
     */
    Object bringIntoView(v_2 coordinates, t5.a_2<i_2> boundsProvider, Continuation<? super Unit> continuation);
}
