/*
 * Composes one entry of a lazy list: it looks up the backup at the given index, draws its row
 * through the activity and then a divider in the resource colour. Before deciding whether to skip,
 * the changed flags for the item scope and the index are completed by asking the composer.
 */
package de.garverex.android.applib.backup.ui


import de.garverex.android.map.R
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import backup.dump.BackupDump
// Shows one backup row followed by a divider
class LazyItemContent(
    private val list: MutableList<BackupDump?>,
    private val activity: BackupDumpRestoreActivity
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(itemScope: LazyItemScope, index: Int, c: Composer, changed: Int) {
        var dirty: Int = changed
        // When the caller left the scope bits at zero, the composer is asked; 0b0100 marks the
        // scope as changed and 0b0010 marks it as the same.
        if (changed and 0b0110 == 0) {
            dirty = dirty or if (c.changed(itemScope)) 0b0100 else 0b0010
        }
        if (changed and 0b00110000 == 0) {
            dirty = dirty or if (c.changed(index)) 0b00100000 else 0b00010000
        }
        // Skipping needs bits 1, 4 and 7 set and bit 0 clear; for example changed = 0 with scope
        // and index both unchanged gives dirty = 0b0001_0010, which lacks bit 7, so the row is
        // composed again.
        if (dirty and 0b10010011 == 0b10010010 && c.skipping) {
            c.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            val item = list[index]

            c.startReplaceableGroup(593604838)
            // item!! throws when the list holds null at this index, so every shown position needs
            // a non-null backup, and the index must lie within the list's bounds.
            invokeComposable(c, dirty) { activity.BackupRow(Modifier, item!!) }
            invokeComposable(c, 0) { HorizontalDivider(color = colorResource(id = R.color.dividerColor)) }
            c.endReplaceableGroup()
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
