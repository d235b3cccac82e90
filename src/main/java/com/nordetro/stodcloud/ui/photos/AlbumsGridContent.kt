/*
 * Builds the album grid's items as a function value. Invoking it on a LazyGridScope adds one grid
 * item per album in the current albums state. Each item's content comes from albumItemContent,
 * which receives the album list, the coroutine scope, the API, the session and every shared state
 * this object was built with.
 */
package com.nordetro.stodcloud.ui.photos

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import com.nordetro.stodcloud.data.SessionManager
import com.nordetro.stodcloud.network.Album
import com.nordetro.stodcloud.network.Photo
import com.nordetro.stodcloud.network.StodApi
import kotlinx.coroutines.CoroutineScope

internal class AlbumsGridContent(
    private val albums: MutableState<List<Album>>,
    private val scope: CoroutineScope,
    private val api: StodApi,
    private val loading: MutableState<Boolean>,
    private val albumPhotos: MutableState<List<Photo>>,
    private val albumName: MutableState<String>,
    private val openAlbumId: MutableState<Int?>,
    private val message: MutableState<String?>,
    private val session: SessionManager,
) : (LazyGridScope) -> Unit {
    /**
     * Reads albums.value once, so the item count, the content type and the item content all use
     * the same list snapshot.
     */
    override fun invoke(scope: LazyGridScope) {
        val list = albums.value
        // The constructor's coroutine scope is passed as this.scope because the parameter named
        // scope here is the grid scope. An empty list adds no items.
        scope.items(
            count = list.size,
            contentType = ItemContentTypeAt(NullContentType, list),
            itemContent = albumItemContent(
                list,
                this.scope,
                api,
                loading,
                albumPhotos,
                albumName,
                openAlbumId,
                message,
                session,
            ),
        )
    }
}
