/*
 * Declares a parent that brings lazily supplied bounds into view and maps a child's rectangle into
 * its own coordinates.
 */
package app.relocation;

import androidx.compose.ui.geometry.Rect;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function0;

public interface ParentBringIntoViewer {
    /**
     * calculateRectInParent takes and returns a Rect.
     */
    Object bringIntoViewParent(Function0<Rect> boundsProvider, Continuation<? super Unit> continuation);

    Rect calculateRectInParent(Rect rect);
}
