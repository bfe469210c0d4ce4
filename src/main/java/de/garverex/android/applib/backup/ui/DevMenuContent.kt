/*
 * Builds the three entries of the developer menu as a composable lambda over the menu's column.
 * Each entry's click handler is cached in the composer's slot table and rebuilt only when the
 * action it wraps changes. A handler runs its action and then sets devMenuFlag to false. The first
 * two entries take their enabled state from firstChecked and secondChecked, and the third starts
 * the activity's folder picker.
 */
package de.garverex.android.applib.backup.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import app.backup.ui.BackupDumpRestoreComposables

// Entries of BackupDumpRestoreActivity.DevMenu(); each entry closes the menu after its action
private class DevMenuContent(
    private val onFirst: () -> Unit,
    private val firstChecked: () -> Boolean,
    private val onSecond: () -> Unit,
    private val secondChecked: () -> Boolean,
    private val activity: BackupDumpRestoreActivity,
    private val devMenuFlag: MutableState<Boolean>
) : Function3<ColumnScope, Composer, Int, Unit> {

    override fun invoke(menuScope: ColumnScope, c: Composer, changed: Int) {
        // Only bits 0 and 4 of changed decide skipping: the entries are rebuilt unless those bits
        // read 0b1_0000 while the composer is skipping, so changed = 0b1_0000 skips and 0b1_0001
        // recomposes.
        if (changed and 0b00010001 != 0b00010000 || !c.skipping) {
            if (isTraceInProgress()) traceEventStart(114648508, changed, -1, "de.garverex.android.applib.backup.ui.BackupDumpRestoreActivity.DevMenu.<anonymous> (BackupDumpRestoreActivity.kt:340)")
            val composables = BackupDumpRestoreComposables.INSTANCE
            val text = asComposable(composables.lambda4)
            // The replaceable group brackets the remembered handler so its slot keeps a fixed
            // position in the composer from one composition to the next.
            c.startReplaceableGroup(2134354887)
            // changed compares onFirst with the value stored at the previous composition, so a new
            // callback yields a fresh handler rather than one still calling the old callback.
            val invalid = c.changed(onFirst)
            var rememberedValue = c.rememberedValue()
            // Composer.Empty marks a slot that was never written, as on first composition; either
            // condition stores a new handler, otherwise the cached one is reused.
            if (invalid || rememberedValue == Composer.Empty) {
                rememberedValue = { runAndCloseFirst(onFirst, devMenuFlag) }
                c.updateRememberedValue(rememberedValue)
            }
            val onClick: () -> Unit = rememberedValue as Function0<Unit>
            c.endReplaceableGroup()
            val leadingIcon = asComposable(composables.lambda5)
            val trailingIcon = null
            // Read on every pass through this block, so the entry's enabled state follows
            // firstChecked and is not cached with the handler.
            val enabled = firstChecked()
            val colors = null
            val contentPadding = null
            val interactionSource = null
            invokeComposable(c, changed) { DropdownMenuItem(text = text, onClick = onClick, leadingIcon = leadingIcon, enabled = enabled) }

            val text1 = asComposable(composables.lambda6)
            c.startReplaceableGroup(2134374214)
            // The same caching scheme as the first entry, keyed on onSecond instead.
            val invalid1 = c.changed(onSecond)
            var rememberedValue1 = c.rememberedValue()
            if (invalid1 || rememberedValue1 == Composer.Empty) {
                rememberedValue1 = { runAndCloseSecond(onSecond, devMenuFlag) }
                c.updateRememberedValue(rememberedValue1)
            }
            val onClick1: () -> Unit = rememberedValue1 as Function0<Unit>
            c.endReplaceableGroup()
            val leadingIcon1 = asComposable(composables.lambda7)
            val trailingIcon1 = null
            // Like the first entry, the enabled state is taken fresh from secondChecked each time
            // the entries are built.
            val enabled1 = secondChecked()
            val colors1 = null
            val contentPadding1 = null
            val interactionSource1 = null
            invokeComposable(c, changed) { DropdownMenuItem(text = text1, onClick = onClick1, leadingIcon = leadingIcon1, enabled = enabled1) }

            val text2 = asComposable(composables.lambda8)
            c.startReplaceableGroup(2134393894)
            // changedInstance compares the activity by identity, so a different activity object
            // leads to a handler bound to that new instance.
            val invalid2 = c.changedInstance(activity)
            var rememberedValue2 = c.rememberedValue()
            if (invalid2 || rememberedValue2 == Composer.Empty) {
                rememberedValue2 = { resetAndCloseMenu(activity, devMenuFlag) }
                c.updateRememberedValue(rememberedValue2)
            }
            val onClick2: () -> Unit = rememberedValue2 as Function0<Unit>
            c.endReplaceableGroup()
            val leadingIcon2 = asComposable(composables.lambda9)
            val trailingIcon2 = null
            val enabled2 = false
            val colors2 = null
            val contentPadding2 = null
            val interactionSource2 = null
            invokeComposable(c, changed) { DropdownMenuItem(text = text2, onClick = onClick2, leadingIcon = leadingIcon2) }
            if (isTraceInProgress()) traceEventEnd()
        } else {
            c.skipToGroupEnd()
        }
    }

    /**
     * The action runs before the flag is cleared; if onFirst throws, devMenuFlag keeps its current
     * value.
     */
    private fun runAndCloseFirst(onFirst: () -> Unit, devMenuFlag: MutableState<Boolean>) {
        onFirst()
        devMenuFlag.value = false
    }

    /**
     * Writing devMenuFlag.value goes through Compose state, so anything reading that flag is
     * recomposed after the second action runs.
     */
    private fun runAndCloseSecond(onSecond: () -> Unit, devMenuFlag: MutableState<Boolean>) {
        onSecond()
        devMenuFlag.value = false
    }

    /**
     * Calls launchFolderPicker on the activity and clears devMenuFlag once that call returns.
     */
    private fun resetAndCloseMenu(activity: BackupDumpRestoreActivity, devMenuFlag: MutableState<Boolean>) {
        activity.launchFolderPicker()
        devMenuFlag.value = false
    }
}
