package com.nordetro.stodcloud.ui.notes

import com.nordetro.stodcloud.data.local.NoteEntity

/**
 * Maps a grid index to the key of the note at that index.
 */
internal class ItemKeyAt(
    private val key: (NoteEntity) -> Any,
    private val items: List<NoteEntity>,
) : (Int) -> Any {
    /**
     * The index must lie within items; one past the end throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
