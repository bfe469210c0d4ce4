/*
 * Asks the nearest Compose BringIntoViewParent of a node to bring a rectangle of that node into
 * view, as a suspending call written with an explicit Continuation. A caller passes either a rect
 * in the node's own coordinates or null, in which case BoundsSupplier falls back to the node's
 * full size. The bounds are built lazily, only when the parent invokes the supplier. The return
 * value follows the coroutine convention: COROUTINE_SUSPENDED when the parent's call suspended,
 * otherwise Unit.
 */
package app.relocation;

import androidx.compose.foundation.relocation.BringIntoViewParent;
import androidx.compose.foundation.relocation.BringIntoViewRequesterKt;
import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.layout.LayoutCoordinates;
import androidx.compose.ui.node.DelegatableNode;
import androidx.compose.ui.node.DelegatableNodeKt;

import kotlin.Unit;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class RelocationImpl {

    /**
     * The lowest bit of flags marks rect as not given, so it becomes null and the whole node is
     * used; flags 1 drops the rect, while flags 2 keeps it.
     */
    public static Object bringIntoViewImplDefault(final DelegatableNode $this_bringIntoViewImpl, Rect rect, final Continuation continuation, final int flags, final Object defaultFlag) {

        if ((flags & 1) != 0) {
            rect = (Rect) null;
        }

        return RelocationDefaults.bringIntoView($this_bringIntoViewImpl, rect, continuation);
    }

    static final class BoundsSupplier extends Lambda<Rect> implements Function0<Rect> {

        final LayoutCoordinates $coordinates;

        final Rect $rect;

        BoundsSupplier(final LayoutCoordinates $coordinates, final Rect $rect) {
            super(0);
            this.$coordinates = $coordinates;
            this.$rect = $rect;
        }

        /**
         * Returns the given rect unchanged; with none, it builds one from the node's size if the
         * coordinates are still attached when the parent asks, and otherwise returns null.
         */
        @Override
        public final Rect invoke() {

            LayoutCoordinates coordinates = this.$coordinates;
            Rect rect = this.$rect;

            if (rect == null) {

                LayoutCoordinates it = coordinates.isAttached() ? coordinates : null;

                if (it != null) {
                    rect = RelocationCalls.toRect(RelocationCalls.toSize(RelocationCalls.size(it)));
                } else {
                    rect = null;
                }
            }

            return rect;
        }
    }

    public static final Object bringIntoViewImpl(final DelegatableNode $this$bringIntoViewImpl, final Rect rect, final Continuation<? super Unit> $completion) {

        // Returns Unit at once when the node is not attached or when no viewer is found.
        if (!$this$bringIntoViewImpl.getNode().isAttached()) {

            return Unit.INSTANCE;
        } else {

            // Coordinates are read only after the attach check, since a detached node has already
            // returned above.
            final LayoutCoordinates coordinates = DelegatableNodeKt.requireLayoutCoordinates($this$bringIntoViewImpl);
            final BringIntoViewParent bringIntoViewer = BringIntoViewRequesterKt.findBringIntoViewParent($this$bringIntoViewImpl);

            if (bringIntoViewer == null) {
                return Unit.INSTANCE;
            } else {

                final Object result = bringIntoViewer.bringChildIntoView(
                        coordinates,
                        new BoundsSupplier(coordinates, rect),
                        $completion);

                // The result is passed on only when it is COROUTINE_SUSPENDED; any other result
                // becomes Unit.
                return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
            }
        }
    }
}
