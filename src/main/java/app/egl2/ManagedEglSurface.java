package app.egl2;

import app.egl.EglContext;
import app.egl.internal.EglSurface;

/**
 * Adds no behaviour; subclasses get screenshot support and the base lifecycle.
 */
public abstract class ManagedEglSurface extends ScreenshotEglSurface {
	public ManagedEglSurface( final EglContext eglCore, final EglSurface eglSurface ) {
		super( eglCore, eglSurface );
	}
}
