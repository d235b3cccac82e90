/*
 * Removes a photo from the open album on the server, closes the viewer and reloads that album
 * through openAlbum.
 */
package com.nordetro.stodcloud.ui.photos

import androidx.compose.runtime.MutableState
import com.nordetro.stodcloud.network.Photo
import com.nordetro.stodcloud.network.StodApi
import kotlinx.coroutines.CoroutineScope

internal suspend fun removePhotoFromAlbum(
    api: StodApi,
    photo: Photo,
    openAlbumId: MutableState<Int?>,
    viewerIndex: MutableState<Int?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    albumPhotos: MutableState<List<Photo>>,
    albumName: MutableState<String>,
    message: MutableState<String?>
) {
    try {
        // Needs an album open. A null openAlbumId throws at !! before any API call, and the catch
        // turns that into the failure message.
        api.albumRemove(mapOf("album_id" to openAlbumId.value!!, "file_id" to photo.id))
        viewerIndex.value = null
        // Reloads the same album whose id was just used for the removal.
        openAlbum(
            scope,
            api,
            loading,
            albumPhotos,
            albumName,
            openAlbumId,
            message,
            openAlbumId.value!!
        )
    } catch (e: Exception) {
        message.value = "Remove failed: ${e.message}"
    }
}
