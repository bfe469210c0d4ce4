/*
 * Static entry points for bringing a node's area into view, both handing work to RelocationImpl.
 * The default-argument form goes through bringIntoViewImplDefault, which may null the rect and
 * then calls back into bringIntoView here, which runs bringIntoViewImpl.
 */
package app.relocation;

import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.node.DelegatableNode;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

public final class RelocationDefaults {

    public static Object bringIntoViewWithDefaults(
            final DelegatableNode $this, final Rect targetRect, final Continuation continuation, final int flags, final Object defaultFlag) {

        return RelocationImpl.bringIntoViewImplDefault($this, targetRect, continuation, flags, defaultFlag);
    }

    public static final Object bringIntoView(final DelegatableNode node, final Rect rect, final Continuation<? super Unit> $completion) {
        return RelocationImpl.bringIntoViewImpl(node, rect, $completion);
    }
}
