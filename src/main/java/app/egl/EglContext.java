package app.egl;

import android.opengl.EGLContext;

import com.otaliastudios.opengl.core.EglNativeCore;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class EglContext extends EglNativeCore {
    public static final Companion Companion = new Companion(null);

    public EglContext(EGLContext sharedContext, int glesVersion) {
        super(new com.otaliastudios.opengl.internal.EglContext(sharedContext), glesVersion);
    }

    /**
     * Releases through release when the object is collected, so an unreleased context is still
     * torn down by the garbage collector.
     */
    @Override
    protected final void finalize() {
        release();
    }

    public void release() {
        super.release$library_release();
    }

    public static final class Companion {
        private Companion() {

        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
