/*
 * Declares a suspending request, in Kotlin Continuation form, to bring lazily supplied bounds of a
 * layout into view.
 */
package app.relocation;

import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.layout.LayoutCoordinates;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function0;

public interface BringIntoViewer {
    Object bringIntoView(LayoutCoordinates coordinates, Function0<Rect> boundsProvider, Continuation<? super Unit> continuation);
}
