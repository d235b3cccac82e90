/*
 * Adds one file to one album as a zero-argument callback. Invoking it launches a coroutine in the
 * given scope that calls albumAdd and then writes the outcome into the shared message state.
 */
package com.nordetro.stodcloud.ui.photos

import androidx.compose.runtime.MutableState
import com.nordetro.stodcloud.network.Album
import com.nordetro.stodcloud.network.StodApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AddToAlbumAction(
    private val scope: CoroutineScope,
    private val api: StodApi,
    private val album: Album,
    private val fileId: Int,
    private val message: MutableState<String?>,
    private val showAlbumPickerFor: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                api.albumAdd(
                    mapOf("album_id" to album.id, "file_id" to fileId),
                )
                message.setMessage("Added to ${album.name}.")
                // This runs only after albumAdd returns, so a failed call leaves the picker target
                // unchanged.
                showAlbumPickerFor.setAlbumPickerTarget(null)
            } catch (e: Exception) {
                message.setMessage("Could not add: ${e.message}")
            }
        }
    }
}
