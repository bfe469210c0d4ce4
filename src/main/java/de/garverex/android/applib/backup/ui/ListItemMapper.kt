package de.garverex.android.applib.backup.ui

import model.BackupItem

// Applies the mapper to the list item at the given index
class ListItemMapper(
    private val mapper: Function1<BackupItem?, Any?>,
    private val list: MutableList<BackupItem?>
) : Function1<Int, Any?> {
    /**
     * index must be within the list bounds. A null item is handed to the mapper unchanged.
     */
    override fun invoke(index: Int) = mapper(list[index])
}
