package de.garverex.android.applib.backup.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer

/*
 * The lambda classes of this package call composables with a composer of their own: the call goes
 * into a composable lambda, which is a Function2 of composer and flags at run time.
 */

@Suppress("UNCHECKED_CAST")
fun invokeComposable(c: Composer, changed: Int, content: @Composable () -> Unit) =
    (content as (Composer, Int) -> Unit).invoke(c, changed)

/** A Function2 of composer and flags, used where a composable () -> Unit is wanted. */
fun asComposable(f: Function2<Composer, Int, Unit>): @Composable () -> Unit = { f.invoke(currentComposer, 0) }
