/*
 * Callable that dismisses the action message by setting its shared state to null.
 */
package com.nordetro.stodcloud.ui.drive

import androidx.compose.runtime.MutableState

internal class ClearActionMessageAction(
    private val actionMessageState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        actionMessageState.value = null
    }
}
