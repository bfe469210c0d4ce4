/*
 * Declares a suspending request to bring a given rectangle into view.
 */
package app.relocation;

import androidx.compose.ui.geometry.Rect;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

public interface ChildBringIntoViewer {
    Object bringChildIntoView(Rect rect, Continuation<? super Unit> continuation);
}
