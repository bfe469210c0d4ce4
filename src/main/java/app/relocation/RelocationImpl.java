package app.relocation;

import B0.v_2;

import D0.j_2;
import D0.k_2;

import W0.s_2;

import g5.Unit;

import k0.i_2;
import k0.n_2;

import l5.Continuation;

import u5.q_2;

final class RelocationImpl {

    public static Object bringIntoViewImplDefault(final j_2 $this_bringIntoViewImpl, i_2 rect, final Continuation continuation, final int flags, final Object defaultFlag) {

        // When bit 0 of flags is set, the given rect is dropped and the bounds come from the
        // coordinates.
        if ((flags & 1) != 0) {
            rect = (i_2) null;
        }

        return RelocationDefaults.bringIntoView($this_bringIntoViewImpl, rect, continuation);
    }

    static final class BoundsSupplier extends q_2<i_2> implements t5.a_2<i_2> {

        final v_2 $coordinates;

        final i_2 $rect;

        BoundsSupplier(final v_2 $coordinates, final i_2 $rect) {
            super(0);
            this.$coordinates = $coordinates;
            this.$rect = $rect;
        }

        @Override
        public final i_2 c() {

            v_2 coordinates = this.$coordinates;
            i_2 rect = this.$rect;

            if (rect == null) {

                v_2 it = coordinates.T() ? coordinates : null;

                if (it != null) {
                    rect = n_2.c(s_2.d(it.a()));
                } else {
                    rect = null;
                }
            }

            return rect;
        }
    }

    public static final Object bringIntoViewImpl(final j_2 $this$bringIntoViewImpl, final i_2 rect, final Continuation<? super Unit> $completion) {

        // Returns Unit.a at once when j1().a2() is false or when no viewer is found.
        if (!$this$bringIntoViewImpl.j1().a2()) {

            return Unit.a;
        } else {

            final v_2 coordinates = k_2.k($this$bringIntoViewImpl);
            final BringIntoViewer bringIntoViewer = androidx.compose.foundation.relocation.b_2.c($this$bringIntoViewImpl);

            if (bringIntoViewer == null) {
                return Unit.a;
            } else {

                final Object result = bringIntoViewer.bringIntoView(
                        coordinates,
                        new BoundsSupplier(coordinates, rect),
                        $completion);

                // The result is passed on only when it equals m5.b_2.e(); any other result becomes
                // Unit.a.
                return result == m5.b_2.e() ? result : Unit.a;
            }
        }
    }
}
