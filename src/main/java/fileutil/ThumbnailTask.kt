/*
 * Shows a thumbnail of an image file in an ImageView. The placeholder and the view's tag are set
 * on the calling thread, one shared background thread decodes a downsampled, EXIF-rotated bitmap,
 * and the result is posted to the main thread. The tag holds the requested path, so a view reused
 * for another path before decoding ends keeps its newer image.
 */
package fileutil

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import androidx.exifinterface.media.ExifInterface
import java.util.concurrent.Executors

/**
 * Shows a placeholder at once, then decodes the image scaled and EXIF-rotated off the main
 * thread and sets it when the view still shows that path.
 */
class ThumbnailTask(
    private val context: Context,
    private val imageView: ImageView,
    private val placeholder: Drawable?,
    private val path: String?,
    private val width: Int,
    private val height: Int,
    private val crop: Boolean,
) {
    fun execute() {
        imageView.setImageDrawable(placeholder)
        imageView.tag = path
        // The tag is already null here, so a pending result for an earlier path no longer matches
        // and is dropped.
        if (path == null) return
        executor.execute {
            val bitmap = decode(path) ?: return@execute
            Handler(Looper.getMainLooper()).post {
                if (imageView.tag == path) imageView.setImageBitmap(bitmap)
            }
        }
    }

    private fun decode(file: String): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file, bounds)
        // The bounds pass reads only the header; a file that can't be decoded has no size and
        // yields null.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Halves while both halved sides still reach the target: a 4000x3000 file for 500x500
        // stops at 4 (1000x750), because 8 would give only 375 rows.
        while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) sample *= 2
        val bitmap = BitmapFactory.decodeFile(file, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        val degrees = when (ExifInterface(file).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        if (degrees == 0f) return bitmap
        val matrix = Matrix().apply { postRotate(degrees) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    companion object {
        /**
         * One thread shared by all tasks, so images decode one at a time in call order.
         */
        private val executor = Executors.newSingleThreadExecutor()
    }
}
