/*
 * Loads drive listings into a state flow. load first marks loading, then either replaces the whole
 * state with the response or keeps the old contents and adds an error. refresh reloads whichever
 * folder the state currently holds.
 */
package com.nordetro.stodcloud.ui.drive

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.nordetro.stodcloud.network.StodApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class DriveViewModel(private val api: StodApi) : ViewModel() {
    private val _state = MutableStateFlow(DriveUiState())
    val state: StateFlow<DriveUiState> = _state.asStateFlow()

    fun load(folderId: Int? = null) {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            try {
                val res = api.driveList(folderId)
                // A new state is built, so an earlier error is dropped; folder id and name stay
                // null when the response has no folder.
                _state.value = DriveUiState(
                    loading = false,
                    currentFolderId = res.folder?.id,
                    currentFolderName = res.folder?.name,
                    breadcrumb = res.breadcrumb,
                    folders = res.folders,
                    files = res.files,
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(loading = false, error = e.message ?: "Failed to load Drive.")
            }
        }
    }

    /**
     * After a failed load the copied state keeps the previous folder id, so refresh retries that
     * folder.
     */
    fun refresh() = load(_state.value.currentFolderId)
}
