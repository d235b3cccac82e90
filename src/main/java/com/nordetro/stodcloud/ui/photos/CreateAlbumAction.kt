/*
 * Creates an album from the name state as a zero-argument callback. The request runs in a
 * coroutine in the given scope, and only after createAlbum succeeds is the dialog flag cleared and
 * reloadAlbums called with the shared states.
 */
package com.nordetro.stodcloud.ui.photos

import androidx.compose.runtime.MutableState
import com.nordetro.stodcloud.network.Album
import com.nordetro.stodcloud.network.StodApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CreateAlbumAction(
    private val scope: CoroutineScope,
    private val showCreateAlbumDialog: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val api: StodApi,
    private val loading: MutableState<Boolean>,
    private val albums: MutableState<List<Album>>,
    private val message: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // A blank name makes invoke do nothing, with no request and no state change.
        if (name.albumNameOf().isNotBlank()) {
            scope.launch {
                try {
                    api.createAlbum(mapOf("name" to name.albumNameOf()))
                    showCreateAlbumDialog.setShowCreateAlbumDialog(false)
                    reloadAlbums(scope, api, loading, albums, message)
                } catch (e: Exception) {
                    message.setMessage("Could not create album: ${e.message}")
                }
            }
        }
    }
}
