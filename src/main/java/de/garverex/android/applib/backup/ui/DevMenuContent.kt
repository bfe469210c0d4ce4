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

    /**
     * Builds three entries. Each one wraps its action so that the menu flag is cleared afterwards.
     */
    override fun invoke(menuScope: ColumnScope, c: Composer, changed: Int) {
        if (changed and 0b00010001 != 0b00010000 || !c.skipping) {
            if (isTraceInProgress()) traceEventStart(114648508, changed, -1, "de.garverex.android.applib.backup.ui.BackupDumpRestoreActivity.DevMenu.<anonymous> (BackupDumpRestoreActivity.kt:340)")
            val composables = BackupDumpRestoreComposables
            val text = composables.textComposable4
            c.startReplaceableGroup(2134354887)
            val invalid = c.changed(onFirst)
            var rememberedValue = c.rememberedValue()
            // The click lambda is rebuilt when onFirst changes. Otherwise the entry would keep
            // calling the old callback.
            if (invalid || rememberedValue == Composer.Empty) {
                rememberedValue = { runAndCloseFirst(onFirst, devMenuFlag) }
                c.updateRememberedValue(rememberedValue)
            }
            // The remembered value in this group is always the lambda stored just above.
            val onClick: () -> Unit = rememberedValue as Function0<Unit>
            c.endReplaceableGroup()
            val leadingIcon = composables.iconComposable5
            val trailingIcon = null
            // Enabled state is re-read from firstChecked() on every recomposition.
            val enabled = firstChecked()
            val colors = null
            val contentPadding = null
            val interactionSource = null
            DropdownMenuItem(text = text, onClick = onClick, modifier = Modifier, leadingIcon = leadingIcon, trailingIcon = trailingIcon, enabled, colors, contentPadding, interactionSource, c, 0b1100_0000_0110, 0b0001_1101_0100)

            val text1 = composables.textComposable6
            c.startReplaceableGroup(2134374214)
            // Same remembering scheme as the first entry, keyed on onSecond.
            val invalid1 = c.changed(onSecond)
            var rememberedValue1 = c.rememberedValue()
            if (invalid1 || rememberedValue1 == Composer.Empty) {
                rememberedValue1 = { runAndCloseSecond(onSecond, devMenuFlag) }
                c.updateRememberedValue(rememberedValue1)
            }
            val onClick1: () -> Unit = rememberedValue1 as Function0<Unit>
            c.endReplaceableGroup()
            val leadingIcon1 = composables.iconComposable7
            val trailingIcon1 = null
            val enabled1 = secondChecked()
            val colors1 = null
            val contentPadding1 = null
            val interactionSource1 = null
            DropdownMenuItem(text = text1, onClick = onClick1, modifier = Modifier, leadingIcon = leadingIcon1, trailingIcon = trailingIcon1, enabled1, colors1, contentPadding1, interactionSource1, c, 0b1100_0000_0110, 0b0001_1101_0100)

            val text2 = composables.textComposable8
            c.startReplaceableGroup(2134393894)
            // changedInstance compares by identity, so a new activity instance gets a fresh
            // lambda.
            val invalid2 = c.changedInstance(activity)
            var rememberedValue2 = c.rememberedValue()
            if (invalid2 || rememberedValue2 == Composer.Empty) {
                rememberedValue2 = { resetAndCloseMenu(activity, devMenuFlag) }
                c.updateRememberedValue(rememberedValue2)
            }
            val onClick2: () -> Unit = rememberedValue2 as Function0<Unit>
            c.endReplaceableGroup()
            val leadingIcon2 = composables.iconComposable9
            val trailingIcon2 = null
            // This entry is always disabled, so its click handler does not fire.
            val enabled2 = false
            val colors2 = null
            val contentPadding2 = null
            val interactionSource2 = null
            DropdownMenuItem(text = text2, onClick = onClick2, modifier = Modifier, leadingIcon = leadingIcon2, trailingIcon = trailingIcon2, enabled2, colors2, contentPadding2, interactionSource2, c, 0b1100_0000_0110, 0b0001_1111_0100)
            if (isTraceInProgress()) traceEventEnd()
        } else {
            c.skipToGroupEnd()
        }
    }

    /**
     * The action runs before the flag is cleared. If it throws, the menu stays open.
     */
    private fun runAndCloseFirst(onFirst: () -> Unit, devMenuFlag: MutableState<Boolean>) {
        onFirst()
        devMenuFlag.value = false
    }

    private fun runAndCloseSecond(onSecond: () -> Unit, devMenuFlag: MutableState<Boolean>) {
        onSecond()
        devMenuFlag.value = false
    }

    /**
     * The folder picker is launched first, then the menu is closed.
     */
    private fun resetAndCloseMenu(activity: BackupDumpRestoreActivity, devMenuFlag: MutableState<Boolean>) {
        activity.launchFolderPicker()
        devMenuFlag.value = false
    }
}
