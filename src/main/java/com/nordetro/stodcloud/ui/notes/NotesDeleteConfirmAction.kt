/*
 * Confirms a pending deletion by first clearing the shared pendingDelete state and then deleting
 * the captured note's local copy.
 */
package com.nordetro.stodcloud.ui.notes

import androidx.compose.runtime.MutableState
import com.nordetro.stodcloud.data.NotesRepository
import com.nordetro.stodcloud.data.local.NoteEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NotesDeleteConfirmAction(
    private val scope: CoroutineScope,
    private val pendingDelete: MutableState<NoteEntity?>,
    private val repository: NotesRepository,
    private val note: NoteEntity,
) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = null
        // Launched in the given scope, so invoke returns before the repository delete finishes,
        // while pendingDelete is already cleared.
        scope.launch { repository.deleteLocalNote(note.localId) }
    }
}
