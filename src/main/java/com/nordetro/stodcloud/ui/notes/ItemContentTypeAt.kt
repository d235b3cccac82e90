package com.nordetro.stodcloud.ui.notes

import com.nordetro.stodcloud.data.local.NoteEntity

/**
 * Maps a grid index to the content type of the note at that index.
 */
internal class ItemContentTypeAt(
    private val contentType: (NoteEntity) -> Any?,
    private val items: List<NoteEntity>,
) : (Int) -> Any? {
    /**
     * A null result is passed on as is; the index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
