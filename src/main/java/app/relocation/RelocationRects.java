/*
 * Bridges Compose rectangles to the Android View system. A rect in a layout's local coordinates is
 * shifted by that layout's position in the root and handed to View.requestRectangleOnScreen, so
 * the enclosing Android views can scroll to it. createBringIntoViewer binds this to a node's View,
 * and toRect does the float-to-int conversion.
 */
package app.relocation;

import androidx.compose.ui.layout.LayoutCoordinates;
import androidx.compose.ui.layout.LayoutCoordinatesKt;
import androidx.compose.ui.node.DelegatableNode;
import androidx.compose.ui.node.DelegatableNode_androidKt;

import android.graphics.Rect;
import android.view.View;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function0;

public final class RelocationRects {

    public static final Rect toRect(final androidx.compose.ui.geometry.Rect i) {
        return toRectBounds(i);
    }

    /**
     * Always returns Unit. It requests a screen rectangle only when the provider gives bounds.
     */
    public static final BringIntoViewer createBringIntoViewer(final DelegatableNode node) {
        return new BringIntoViewer() {
            @Override
            public final Object bringIntoView(final LayoutCoordinates coordinates, final Function0<androidx.compose.ui.geometry.Rect> boundsProvider, final Continuation<? super Unit> $completion) {

                final View view = DelegatableNode_androidKt.requireView(node);

                // size holds the layout's position in the root, used to shift the bounds from
                // local to root coordinates.
                final long size = LayoutCoordinatesKt.positionInRoot(coordinates);

                final androidx.compose.ui.geometry.Rect boundsInViewer = boundsProvider.invoke();

                final androidx.compose.ui.geometry.Rect globalBoundsInViewer = boundsInViewer != null ? RelocationCalls.translate(boundsInViewer, size) : null;

                if (globalBoundsInViewer != null) {
                    // The false argument asks for an animated rather than an immediate scroll.
                    view.requestRectangleOnScreen(toRect(globalBoundsInViewer), false);
                }

                return Unit.INSTANCE;
            }
        };
    }

    private static final Rect toRectBounds(final androidx.compose.ui.geometry.Rect i) {
        // Each edge is cast to int, which truncates toward zero: left 10.7 becomes 10 and -0.5
        // becomes 0, so a fractional edge moves by under a pixel.
        return new Rect((int) i.getLeft(), (int) i.getTop(), (int) i.getRight(), (int) i.getBottom());
    }
}
