/*
 * Deletes a photo on the server, then refreshes the view the user was in. If an album is open,
 * openAlbum reloads it; otherwise reloadAll reloads the photo list.
 */
package com.nordetro.stodcloud.ui.photos

import androidx.compose.runtime.MutableState
import com.nordetro.stodcloud.network.Photo
import com.nordetro.stodcloud.network.StodApi
import kotlinx.coroutines.CoroutineScope

internal suspend fun deletePhoto(
    api: StodApi,
    photo: Photo,
    viewerIndex: MutableState<Int?>,
    openAlbumId: MutableState<Int?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    albumPhotos: MutableState<List<Photo>>,
    albumName: MutableState<String>,
    message: MutableState<String?>,
    photos: MutableState<List<Photo>>
) {
    try {
        api.deleteFile(mapOf("id" to photo.id))
        // This runs only after deleteFile returns, so an exception from the delete leaves the
        // viewer open.
        viewerIndex.value = null
        // Which reload runs depends on whether an album id is set when the delete finishes.
        if (openAlbumId.value != null) openAlbum(
            scope,
            api,
            loading,
            albumPhotos,
            albumName,
            openAlbumId,
            message,
            openAlbumId.value!!
        )
        else reloadAll(scope, api, loading, photos, message)
    } catch (e: Exception) {
        // Any exception thrown inside the try, including one from the refresh, shows up here.
        message.value = "Delete failed: ${e.message}"
    }
}
