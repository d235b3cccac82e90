/*
 * A no-argument click callback bound to one note; calling it passes that note's localId to onOpen.
 */
package com.nordetro.stodcloud.ui.notes

import com.nordetro.stodcloud.data.local.NoteEntity

@Suppress("FunctionName")
internal class OpenNote(
    private val onOpen: (Long) -> Unit,
    private val note: NoteEntity,
) : () -> Unit {
    override fun invoke() {
        onOpen(note.localId)
    }
}
