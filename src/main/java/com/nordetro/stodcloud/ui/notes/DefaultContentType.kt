package com.nordetro.stodcloud.ui.notes

import com.nordetro.stodcloud.data.local.NoteEntity

/**
 * Default content type for a grid item: none.
 */
internal object DefaultContentType : (NoteEntity) -> Any? {
    /**
     * Returns null for every note, so all cells share a single null value.
     */
    override fun invoke(note: NoteEntity): Any? = null
}
