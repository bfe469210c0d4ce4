package app.egl2;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.egl.EglContext;
import com.otaliastudios.opengl.core.Egloo;
import com.otaliastudios.opengl.internal.EglSurface;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * EGL surface whose pixels can be read back and compressed into an image.
 */
public abstract class ScreenshotEglSurface extends EglSurfaceBase {
	public static final Companion Companion = new Companion( null );

	private static final String tag = EglSurface.class.getSimpleName();

	public ScreenshotEglSurface( final EglContext core, final EglSurface eglSurface ) {
		super( core, eglSurface );
	}

	// Reads the surface pixels and returns them compressed in the given format
	public final byte[] compressToBytes( final Bitmap.CompressFormat format ) {
		// The stream is closed whether compression succeeds or throws; any exception is rethrown
		// after closing.
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		final byte[] bytes;
		try {
			this.writeCompressed( stream, format );
			bytes = stream.toByteArray();
		} catch( final Throwable e ) {
			CloseableKt.closeFinally( stream, e );
			throw e;
		}
		CloseableKt.closeFinally( stream, null );
		return bytes;
	}

	// Reads the surface pixels and writes them compressed in the given format; the surface must be current
	public final void writeCompressed( final OutputStream stream, final Bitmap.CompressFormat format ) {
		// glReadPixels reads from whatever surface is current, so reading without this check could
		// capture another surface.
		if( !this.isCurrent() ) {
			throw new RuntimeException( "Expected EGL context/surface is not current" );
		}

		final int width = getWidth(), height = getHeight();
		// Four bytes per RGBA pixel, e.g. 100x50 gives 20000 bytes; a direct buffer is needed for
		// the GL read.
		final ByteBuffer buf = ByteBuffer.allocateDirect( width * height * 4 );
		buf.order( ByteOrder.LITTLE_ENDIAN );
		GLES20.glReadPixels( 0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf );
		Egloo.checkGlError( "glReadPixels" );
		// Rewind so copyPixelsFromBuffer starts at the first pixel rather than the write position.
		buf.rewind();

		// ARGB_8888 also stores four bytes per pixel, matching the RGBA buffer layout. Rows come
		// from GL bottom-up, so the image is not flipped here.
		final Bitmap bmp = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
		bmp.copyPixelsFromBuffer( buf );
		// Quality 90 is ignored by lossless formats such as PNG.
		bmp.compress( format, 90, stream );
		// Recycle frees the pixel memory right away instead of waiting for garbage collection.
		bmp.recycle();
	}

	public static final class Companion {
		private Companion() {
		}

		public Companion( final DefaultConstructorMarker defaultConstructorMarker ) {
			this();
		}
	}
}
