/*
 * Abstract EGL surface that can take screenshots; it only passes the core and the surface handle
 * up to its parent.
 */
package app.egl2;

import app.egl.EglContext;
import com.otaliastudios.opengl.internal.EglSurface;

public abstract class ManagedEglSurface extends ScreenshotEglSurface {
	public ManagedEglSurface( final EglContext eglCore, final EglSurface eglSurface ) {
		super( eglCore, eglSurface );
	}
}
