/*
 * Binds the given bindable, runs block, then unbinds it; if block throws, the exception propagates
 * and unbind is not called.
 */
package app.egl;

import com.otaliastudios.opengl.core.GlBindable;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

public final class EglSessionKt {
    public static final void use(GlBindable $this$use, Function0<Unit> block) {
        Intrinsics.checkNotNullParameter($this$use, "<this>");
        Intrinsics.checkNotNullParameter(block, "block");
        $this$use.bind();
        block.invoke();
        $this$use.unbind();
    }
}
