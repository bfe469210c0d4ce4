package app.egl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.util.Log;

import app.egl.internal.EglConfigHandle;
import app.egl.internal.EglConstants;
import app.egl.internal.EglDisplayHandle;

import h5.I_2;
import h5.m_2;

import java.util.Iterator;

import u5.h_2;
import u5.p_2;

public class EglConfigChooser {
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(h_2 marker) {
            this();
        }
    }

    public final EglConfigHandle chooseConfig(EglDisplayHandle display, int glesVersion, boolean recordable) {
        p_2.f(display, "display");
        int[] attributes = buildAttributes(glesVersion, recordable);
        EglConfigHandle[] configs = new EglConfigHandle[1];
        int[] numConfigs = new int[1];
        EGLConfig[] eGLConfigs = new EGLConfig[1];
        // Asks for at most one matching config; numConfigs receives how many EGL actually
        // returned.
        boolean result = EGL14.eglChooseConfig(display.getNative(), attributes, 0, eGLConfigs, 0, 1, numConfigs, 0);
        if (!result) {
            Log.w("EglConfigChooser", "Unable to find RGB8888 / " + glesVersion + " EGLConfig");
        } else {
            // Copies each native config returned into a handle, leaving null where EGL filled no
            // slot.
            Iterator iterator = m_2.G(configs).iterator();
            while (iterator.hasNext()) {
                int index = ((I_2) iterator).b();
                EGLConfig it = eGLConfigs[index];
                configs[index] = it != null ? new EglConfigHandle(it) : null;
            }
        }
        if (!result) {
            return null;
        }
        // Null when EGL found no config, even though eglChooseConfig reported success.
        return configs[0];
    }

    public final int[] buildAttributes(int glesVersion, boolean recordable) {
        // ES 3 contexts also set the ES 2 bit, so either renderable type can match.
        int renderableType = glesVersion >= 3
                ? EglConstants.getOpenGlEs2Bit() | EglConstants.getOpenGlEs3Bit()
                : EglConstants.getOpenGlEs2Bit();
        // The list ends with NONE. When not recordable, the pair becomes NONE, 0, which ends the
        // list early, and the final NONE is never read.
        return new int[]{
                EglConstants.getRedSize(), 8,
                EglConstants.getGreenSize(), 8,
                EglConstants.getBlueSize(), 8,
                EglConstants.getAlphaSize(), 8,
                EglConstants.getSurfaceType(), EglConstants.getWindowBit() | EglConstants.getPbufferBit(),
                EglConstants.getRenderableType(), renderableType,
                // 12610 is EGL_RECORDABLE_ANDROID
                recordable ? 12610 : EglConstants.getNone(), recordable ? 1 : 0,
                EglConstants.getNone()};
    }
}
