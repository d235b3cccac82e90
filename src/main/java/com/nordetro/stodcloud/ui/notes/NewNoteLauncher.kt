/*
 * Turns note creation into a plain click callback: each call launches a new coroutine in the given
 * scope that creates a note and opens it.
 */
package com.nordetro.stodcloud.ui.notes

import com.nordetro.stodcloud.data.NotesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("FunctionName")
internal class NewNoteLauncher(
    private val scope: CoroutineScope,
    private val repository: NotesRepository,
    private val onOpen: (Long) -> Unit,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Repeated calls start independent creations, one note each.
            CreateNoteAndOpen(repository, onOpen)()
        }
    }
}
