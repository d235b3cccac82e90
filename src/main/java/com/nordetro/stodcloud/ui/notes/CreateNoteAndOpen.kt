/*
 * Creates a local note through the repository, then passes the returned id to onOpen; must be
 * called from a coroutine.
 */
package com.nordetro.stodcloud.ui.notes

import com.nordetro.stodcloud.data.NotesRepository

@Suppress("FunctionName")
internal class CreateNoteAndOpen(
    private val repository: NotesRepository,
    private val onOpen: (Long) -> Unit,
) {
    suspend operator fun invoke() {
        val id = repository.createLocalNote()
        // This runs only after createLocalNote returns, so onOpen receives the id of a note that
        // has already been created.
        onOpen(id)
    }
}
