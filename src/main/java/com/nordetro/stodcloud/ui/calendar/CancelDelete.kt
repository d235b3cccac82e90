/*
 * Dismisses the delete confirmation by clearing the shared flag, without deleting anything.
 */
package com.nordetro.stodcloud.ui.calendar

import androidx.compose.runtime.MutableState

internal class CancelDelete(private val confirmDelete: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmDelete.value = false
    }
}
