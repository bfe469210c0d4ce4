package app.egl;

import g5.B_2;

import t5.a_2;

import u5.p_2;

public final class EglSessionKt {
    public static final void use(Bindable $this$use, a_2<B_2> block) {
        p_2.f($this$use, "<this>");
        p_2.f(block, "block");
        // Unbind is skipped if the block throws, so the binding stays in place.
        $this$use.bind();
        block.c();
        $this$use.unbind();
    }
}
