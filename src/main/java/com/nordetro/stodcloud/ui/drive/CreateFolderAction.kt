/*
 * Submits the new-folder dialog: it closes the dialog, then for a non-blank name launches a
 * coroutine that asks the API to create the folder under the currently shown one. Once that call
 * returns, it reloads the listing through the view model, and any exception becomes a message in
 * actionMessage.
 */
package com.nordetro.stodcloud.ui.drive

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.nordetro.stodcloud.network.StodApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CreateFolderAction(
    private val scope: CoroutineScope,
    private val showNewFolderDialog: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val api: StodApi,
    private val model: DriveViewModel,
    private val uiState: State<DriveUiState>,
    private val actionMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        showNewFolderDialog.value = false
        // A blank or whitespace-only name sends no request, but the dialog is still closed.
        if (!name.value.isBlank()) {
            scope.launch {
                try {
                    // folder_id is left out when currentFolderId is null (the root).
                    api.mkdir(listOfNotNull("name" to name.value, uiState.value.currentFolderId?.let { "folder_id" to it.toString() }).toMap())
                    // Refresh runs only if mkdir returned without throwing.
                    model.refresh()
                } catch (e: Exception) {
                    actionMessage.value = "Could not create folder: ${e.message}"
                }
            }
        }
    }
}
