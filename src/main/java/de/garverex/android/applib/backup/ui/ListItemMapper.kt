package de.garverex.android.applib.backup.ui

import backup.dump.BackupDump

// Applies the mapper to the list item at the given index
class ListItemMapper(
    private val mapper: Function1<BackupDump?, Any?>,
    private val list: MutableList<BackupDump?>
) : Function1<Int, Any?> {
    /**
     * index must be within the list bounds. A null item is handed to the mapper unchanged.
     */
    override fun invoke(index: Int) = mapper(list[index])
}
