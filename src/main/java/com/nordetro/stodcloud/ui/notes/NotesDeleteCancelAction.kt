/*
 * Dismisses a pending note deletion by clearing the shared pendingDelete state, leaving the note
 * itself untouched.
 */
package com.nordetro.stodcloud.ui.notes

import androidx.compose.runtime.MutableState
import com.nordetro.stodcloud.data.local.NoteEntity

internal class NotesDeleteCancelAction(
    private val pendingDelete: MutableState<NoteEntity?>,
) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = null
    }
}
