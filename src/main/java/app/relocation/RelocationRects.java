package app.relocation;

import B0.v_2;
import B0.w_2;

import D0.j_2;
import D0.l_2;

import android.graphics.Rect;
import android.view.View;

import g5.Unit;

import k0.i_2;

import l5.Continuation;

public final class RelocationRects {

    public static final Rect toRect(final i_2 i) {
        return toRectBounds(i);
    }

    /**
     * Always returns Unit.a. It requests a screen rectangle only when the provider gives bounds.
     */
    public static final BringIntoViewer createBringIntoViewer(final j_2 node) {
        return new BringIntoViewer() {
            @Override
            public final Object bringIntoView(final v_2 coordinates, final t5.a_2<i_2> boundsProvider, final Continuation<? super Unit> $completion) {

                final View view = l_2.a(node);

                final long size = w_2.e(coordinates);

                final i_2 boundsInViewer = boundsProvider.c();

                final i_2 globalBoundsInViewer = boundsInViewer != null ? boundsInViewer.t(size) : null;

                if (globalBoundsInViewer != null) {
                    // With immediate set to false, the scroll to the rectangle may be animated.
                    view.requestRectangleOnScreen(toRect(globalBoundsInViewer), false);
                }

                return Unit.a;
            }
        };
    }

    private static final Rect toRectBounds(final i_2 i) {
        // The casts truncate the float edges, so 10.7 becomes 10. The order is left, top, right,
        // bottom.
        return new Rect((int) i.i(), (int) i.l(), (int) i.j(), (int) i.e());
    }
}
