/*
 * Forwards each call unchanged to the matching Compose member and gives it a fixed JVM name on the
 * RelocationCalls class, so Java code can call it.
 */
@file:JvmName("RelocationCalls")

package app.relocation

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.toSize

// The Compose members that RelocationImpl and RelocationRects reach have JVM names Java cannot
// write (getSize-YbymL2g, toSize-ozmzZPI, toRect-uvyYCjk, translate-k-4lQ0M).

fun size(coordinates: LayoutCoordinates): IntSize = coordinates.size

@JvmName("toSize")
fun toSize(size: IntSize): Size = size.toSize()

/**
 * The rect starts at the origin and takes the size's width and height, so a 30 by 20 size gives
 * the rect from 0,0 to 30,20.
 */
@JvmName("toRect")
fun toRect(size: Size): Rect = size.toRect()

@JvmName("translate")
fun translate(rect: Rect, offset: Offset): Rect = rect.translate(offset)
