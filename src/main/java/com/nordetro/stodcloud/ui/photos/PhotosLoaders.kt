/*
 * Coroutine loaders that fill Compose state from StodApi, plus small setters on MutableState. Each
 * loader launches in the caller's scope and raises the loading flag it is given. It writes the
 * result state on success, or a message on failure, then lowers the flag. The setters only assign
 * a value.
 */
package com.nordetro.stodcloud.ui.photos

import androidx.compose.runtime.MutableState
import com.nordetro.stodcloud.network.Album
import com.nordetro.stodcloud.network.Photo
import com.nordetro.stodcloud.network.StodApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Loaders and state setters the Photos screen and its pieces share.

internal fun reloadAll(
    scope: CoroutineScope,
    api: StodApi,
    loading: MutableState<Boolean>,
    photos: MutableState<List<Photo>>,
    message: MutableState<String?>,
) {
    scope.launch {
        loading.value = true
        try {
            // On failure, photos keeps its previous list, so a failed refresh leaves the old grid
            // in place.
            photos.value = api.photosList().photos
        } catch (e: Exception) {
            message.setMessage("Failed to load photos: ${e.message}")
        }
        // Runs on both success and failure, so the spinner always clears.
        loading.value = false
    }
}

internal fun reloadAlbums(
    scope: CoroutineScope,
    api: StodApi,
    loading: MutableState<Boolean>,
    albums: MutableState<List<Album>>,
    message: MutableState<String?>,
) {
    scope.launch {
        loading.value = true
        try {
            // A null album list from the server is treated as no albums.
            albums.value = api.albums().albums ?: emptyList()
        } catch (e: Exception) {
            // As with photos, a failure leaves the current album list as it was.
            message.setMessage("Failed to load albums: ${e.message}")
        }
        loading.value = false
    }
}

internal fun openAlbum(
    scope: CoroutineScope,
    api: StodApi,
    loading: MutableState<Boolean>,
    albumPhotos: MutableState<List<Photo>>,
    albumName: MutableState<String>,
    openAlbumId: MutableState<Int?>,
    message: MutableState<String?>,
    id: Int,
) {
    scope.launch {
        loading.value = true
        try {
            // The three writes below happen with no suspension between them, so a recomposition
            // sees the photos, the name and the id together.
            val detail = api.albumDetail(id)
            // Missing photos or album name fall back to empty values.
            albumPhotos.value = detail.photos ?: emptyList()
            albumName.value = detail.album?.name ?: ""
            // Set only after the detail call succeeds, so a failed load leaves the screen on
            // the album grid.
            openAlbumId.value = id
        } catch (e: Exception) {
            // A failed detail call leaves all three album states unchanged.
            message.setMessage("Failed to load album: ${e.message}")
        }
        loading.value = false
    }
}

/** Null means no message is shown. */
internal fun MutableState<String?>.setMessage(text: String?) {
    // The loaders here report failures through this setter, so a newer message replaces any
    // message still shown.
    value = text
}

/** Null closes the add-to-album picker. */
internal fun MutableState<Int?>.setAlbumPickerTarget(fileId: Int?) {
    value = fileId
}

internal fun MutableState<Boolean>.setShowCreateAlbumDialog(show: Boolean) {
    value = show
}

internal fun MutableState<Boolean>.setUploading(uploading: Boolean) {
    value = uploading
}

/** The typed album name without surrounding whitespace. */
internal fun MutableState<String>.albumNameOf(): String = value.trim()
