/*
 * A no-argument callback that marks one note for deletion by storing it in shared nullable state,
 * replacing any earlier selection.
 */
package com.nordetro.stodcloud.ui.notes

import androidx.compose.runtime.MutableState
import com.nordetro.stodcloud.data.local.NoteEntity

@Suppress("FunctionName")
internal class SelectPendingDelete(
    private val note: NoteEntity,
    private val pendingDelete: MutableState<NoteEntity?>,
) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = note
    }
}
