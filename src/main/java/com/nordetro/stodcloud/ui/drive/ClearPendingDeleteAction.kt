/*
 * Callable that cancels a pending delete by setting the shared pair state to null.
 */
package com.nordetro.stodcloud.ui.drive

import androidx.compose.runtime.MutableState

internal class ClearPendingDeleteAction(
    private val pendingDeleteState: MutableState<Pair<String, Int>?>,
) : () -> Unit {
    override fun invoke() {
        pendingDeleteState.value = null
    }
}
