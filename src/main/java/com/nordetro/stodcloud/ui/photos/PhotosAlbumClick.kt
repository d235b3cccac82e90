/*
 * Click handler for one album card. Because it is a () -> Unit, it can be passed straight to
 * clickable. Invoking it calls openAlbum with the album's id, the coroutine scope, the API and the
 * screen's shared states.
 */
package com.nordetro.stodcloud.ui.photos

import androidx.compose.runtime.MutableState
import com.nordetro.stodcloud.network.Album
import com.nordetro.stodcloud.network.Photo
import com.nordetro.stodcloud.network.StodApi
import kotlinx.coroutines.CoroutineScope

// ---- Album grid ------------------------------------------------------------

internal class PhotosAlbumClick(
    private val album: Album,
    private val coroutineScope: CoroutineScope,
    private val api: StodApi,
    private val loadingState: MutableState<Boolean>,
    private val albumPhotosState: MutableState<List<Photo>>,
    private val albumNameState: MutableState<String>,
    private val openAlbumIdState: MutableState<Int?>,
    private val messageState: MutableState<String?>,
) : () -> Unit {
    /**
     * Only album.id is passed on, so openAlbum gets no other field of the album from here.
     */
    override fun invoke() {
        openAlbum(coroutineScope, api, loadingState, albumPhotosState, albumNameState, openAlbumIdState, messageState, album.id)
    }
}
