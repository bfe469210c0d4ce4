/*
 * Gives Java plain static calls, ColorCalls.blendModeColorFilter and ColorCalls.srcIn, that build
 * a blend-mode color filter and return the SrcIn mode; each only forwards to Compose.
 */
@file:JvmName("ColorCalls")

package app.color

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlendModeColorFilter
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter

// ColorFilterHolder.java reaches Compose members Java cannot call: the BlendModeColorFilter
// constructor (synthetic in bytecode) and BlendMode.Companion.getSrcIn-0nO6VwU.

@JvmName("blendModeColorFilter")
fun blendModeColorFilter(color: Color, blendMode: BlendMode): ColorFilter = BlendModeColorFilter(color, blendMode)

fun srcIn(): BlendMode = BlendMode.SrcIn
