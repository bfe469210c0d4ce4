/*
 * Picks an EGL framebuffer configuration with 8-bit red, green, blue and alpha that can be used
 * for window and pbuffer surfaces, and optionally for recording. chooseConfig builds the attribute
 * list through buildAttributes, asks EGL14 for at most one match on the given display, and wraps
 * the native result in the library's EglConfig type.
 */
package app.egl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.util.Log;

import com.otaliastudios.opengl.internal.EglConfig;
import com.otaliastudios.opengl.internal.EglDisplay;
import com.otaliastudios.opengl.internal.EglKt;

import kotlin.collections.ArraysKt;
import kotlin.collections.IntIterator;

import java.util.Iterator;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class EglConfigChooser {
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public final EglConfig chooseConfig(EglDisplay display, int glesVersion, boolean recordable) {
        Intrinsics.checkNotNullParameter(display, "display");
        int[] attributes = buildAttributes(glesVersion, recordable);
        EglConfig[] configs = new EglConfig[1];
        int[] numConfigs = new int[1];
        EGLConfig[] eGLConfigs = new EGLConfig[1];
        // Asks for at most one config. numConfigs is never read, so a successful call that finds
        // no match leaves eGLConfigs[0] null and the method returns null.
        boolean result = EGL14.eglChooseConfig(display.getNative(), attributes, 0, eGLConfigs, 0, 1, numConfigs, 0);
        if (!result) {
            Log.w("EglConfigChooser", "Unable to find RGB8888 / " + glesVersion + " EGLConfig");
        } else {
            // Walks index 0 of the one-element array, wrapping a native config and leaving a null
            // slot as null.
            Iterator iterator = ArraysKt.getIndices(configs).iterator();
            while (iterator.hasNext()) {
                int index = ((IntIterator) iterator).nextInt();
                EGLConfig it = eGLConfigs[index];
                configs[index] = it != null ? new EglConfig(it) : null;
            }
        }
        if (!result) {
            return null;
        }
        return configs[0];
    }

    public final int[] buildAttributes(int glesVersion, boolean recordable) {
        // Version 3 or higher accepts ES2 or ES3 renderable configs; for example, 2 yields only
        // the ES2 bit.
        int renderableType = glesVersion >= 3
                ? EglKt.getEGL_OPENGL_ES2_BIT() | EglKt.getEGL_OPENGL_ES3_BIT_KHR()
                : EglKt.getEGL_OPENGL_ES2_BIT();
        // Key/value pairs end at EGL_NONE. When recordable is false, the last pair becomes
        // EGL_NONE, 0, so the list ends there.
        return new int[]{
                EglKt.getEGL_RED_SIZE(), 8,
                EglKt.getEGL_GREEN_SIZE(), 8,
                EglKt.getEGL_BLUE_SIZE(), 8,
                EglKt.getEGL_ALPHA_SIZE(), 8,
                EglKt.getEGL_SURFACE_TYPE(), EglKt.getEGL_WINDOW_BIT() | EglKt.getEGL_PBUFFER_BIT(),
                EglKt.getEGL_RENDERABLE_TYPE(), renderableType,
                // 12610 is EGL_RECORDABLE_ANDROID
                recordable ? 12610 : EglKt.getEGL_NONE(), recordable ? 1 : 0,
                EglKt.getEGL_NONE()};
    }
}
