/*
 * Reads a drawable resource as a Compose ImageBitmap; the resource must be a BitmapDrawable,
 * otherwise the cast throws ClassCastException.
 */
@file:JvmName("ResourceBitmaps")

package ui.bitmap

import android.content.res.Resources
import android.graphics.drawable.BitmapDrawable
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

fun ImageBitmap.Companion.loadBitmap(resources: Resources, id: Int): ImageBitmap {
    val drawable = resources.getDrawable(id, null)
    return (drawable as BitmapDrawable).bitmap.asImageBitmap()
}
