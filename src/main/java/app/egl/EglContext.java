package app.egl;

import android.opengl.EGLContext;

import app.egl.internal.EglContextHandle;

import u5.h_2;

public final class EglContext extends EglBase {
    public static final Companion Companion = new Companion(null);

    public EglContext(EGLContext sharedContext, int glesVersion) {
        super(new EglContextHandle(sharedContext), glesVersion);
    }

    /**
     * Releases through destroy when the object is collected, so an unreleased context is still
     * torn down by the garbage collector.
     */
    @Override
    protected final void finalize() {
        release();
    }

    public void release() {
        super.destroy();
    }

    public static final class Companion {
        private Companion() {

        }

        public Companion(h_2 marker) {
            this();
        }
    }
}
