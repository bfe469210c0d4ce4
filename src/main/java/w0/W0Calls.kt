@file:JvmName("W0Calls")

package w0

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Velocity

// The Compose members that w0/a_2.java reaches have JVM names Java cannot write
// (Offset.Companion.getZero-F1C5BW0, Velocity.box-impl).

/** Offset.Zero as its packed long. */
fun zeroOffset(): Offset = Offset.Zero

/** Velocity.Zero, boxed. */
fun zeroVelocity(): Any = Velocity.Zero
