/*
 * Wraps a window surface that the EGL core creates from a SurfaceTexture. Releasing it frees the
 * EGL surface through the base class, then releases the held Surface only when it is marked as
 * owned.
 */
package app.egl2;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import app.egl.EglContext;

/**
 * EGL window surface created from a SurfaceTexture.
 */
public class WindowEglSurface extends ManagedEglSurface {
	private Surface ownedSurface;
	private boolean ownsSurface;

	public WindowEglSurface( final EglContext eglCore, final SurfaceTexture surfaceTexture ) {
		super( eglCore, eglCore.createWindowSurface$library_release( surfaceTexture ) );
	}

	@Override
	public void release() {
		super.release();
		if( ownsSurface ) {
			if( ownedSurface != null ) {
				ownedSurface.release();
			}
			ownedSurface = null;
		}
	}
}
