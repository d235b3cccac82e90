/*
 * Callable that runs a confirmed delete: it clears the pending delete, then deletes the item on
 * the scope and refreshes the listing, or stores an error message.
 */
package com.nordetro.stodcloud.ui.drive

import androidx.compose.runtime.MutableState
import com.nordetro.stodcloud.network.StodApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteConfirmAction(
    private val scope: CoroutineScope,
    private val pendingDeleteState: MutableState<Pair<String, Int>?>,
    private val type: String,
    private val api: StodApi,
    private val id: Int,
    private val vm: DriveViewModel,
    private val actionMessageState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Cleared before launching, so the pending item goes away at once whatever the request's
        // outcome.
        pendingDeleteState.value = null
        scope.launch {
            try {
                // Any type other than "file" uses the folder endpoint.
                if (type == "file") api.deleteFile(mapOf("id" to id)) else api.deleteFolder(mapOf("id" to id))
                vm.refresh()
            } catch (error: Exception) {
                actionMessageState.value = "Delete failed: ${error.message}"
            }
        }
    }
}
