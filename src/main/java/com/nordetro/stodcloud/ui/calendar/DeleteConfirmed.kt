/*
 * Carries out a confirmed delete: it hides the confirmation and hands the target, repository,
 * scope, onSaved and error state to deleteEvent.
 */
package com.nordetro.stodcloud.ui.calendar

import androidx.compose.runtime.MutableState
import com.nordetro.stodcloud.data.CalendarRepository
import kotlinx.coroutines.CoroutineScope

internal class DeleteConfirmed(
    private val confirmDelete: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val target: EditorTarget,
    private val repository: CalendarRepository,
    private val onSaved: () -> Unit,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The flag is cleared before deleteEvent is called, so the confirmation closes whatever
        // the delete then does.
        confirmDelete.value = false
        deleteEvent(scope, target, repository, onSaved, error)
    }
}
