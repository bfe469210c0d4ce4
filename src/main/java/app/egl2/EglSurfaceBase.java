package app.egl2;

import app.egl.EglContext;
import com.otaliastudios.opengl.internal.EglKt;
import com.otaliastudios.opengl.internal.EglSurface;

/**
 * Common base class for EGL surfaces.
 */
public class EglSurfaceBase {
	/**
	 * The EGL context that created the surface; every query, make-current and destroy call goes
	 * through it.
	 */
	private EglContext core;

	// EGLSurface
	private EglSurface surface;

	// Cached surface size; a negative value means it is queried from the core.
	private int width = -1;
	private int height = -1;

	// Wraps the given EGL surface of the given core
	public EglSurfaceBase( final EglContext eglCore, final EglSurface eglSurface ) {
		core = eglCore;
		surface = eglSurface;
	}

	// Returns the surface's width, in pixels.
	public final int getWidth() {
		// Width and height are never assigned here, so they stay -1 and every call queries EGL
		// afresh.
		return width < 0 ? core.querySurface$library_release( surface, EglKt.getEGL_WIDTH() ) : width;
	}

	// Returns the surface's height, in pixels.
	public final int getHeight() {
		return height < 0 ? core.querySurface$library_release( surface, EglKt.getEGL_HEIGHT() ) : height;
	}

	/**
	 * Returns true if our surface is the current EGL surface.
	 */
	public final boolean isCurrent() {
		return core.isSurfaceCurrent$library_release( surface );
	}

	/**
	 * Makes our EGL context and surface current.
	 */
	public final void makeCurrent() {
		core.makeSurfaceCurrent$library_release( surface );
	}

	// Release the underlying EGL resources
	public void release() {
		// After release the surface is the no-surface handle, so later calls on this object act on
		// that handle instead of the destroyed one.
		core.releaseSurface$library_release( surface );
		surface = EglKt.getEGL_NO_SURFACE();
		width = height = -1;
	}
}
