/*
 * Builds the per-index item content for a lazy grid of albums. albumItemContent wraps the list and
 * the screen's shared states in one AlbumGridItem and returns a lambda that passes the grid's item
 * scope and index to it. Each index draws a clickable card whose body is AlbumCardContent. A click
 * hands that album, the coroutine scope, the API and all the shared states to PhotosAlbumClick,
 * which calls openAlbum with them.
 */
package com.nordetro.stodcloud.ui.photos

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.nordetro.stodcloud.data.SessionManager
import com.nordetro.stodcloud.network.Album
import com.nordetro.stodcloud.network.Photo
import com.nordetro.stodcloud.network.StodApi
import kotlinx.coroutines.CoroutineScope

/**
 * The mutable states are only passed through to the click handler; nothing here reads or writes
 * them.
 */
private class AlbumGridItem(
    private val items: List<Album>,
    private val coroutineScope: CoroutineScope,
    private val api: StodApi,
    private val loadingState: MutableState<Boolean>,
    private val albumPhotosState: MutableState<List<Photo>>,
    private val albumNameState: MutableState<String>,
    private val openAlbumIdState: MutableState<Int?>,
    private val messageState: MutableState<String?>,
    private val session: SessionManager,
) {
    /**
     * i must be a valid index into items, since items[i] throws otherwise, so the grid's item
     * count has to come from this same list.
     */
    @Composable operator fun invoke(itemScope: LazyGridItemScope, i: Int) {
            val album = items[i]
            // A new PhotosAlbumClick is built on each recomposition, capturing this album and the
            // shared states.
            Card(
                modifier = Modifier
                    .clickable(
                        onClick = PhotosAlbumClick(
                            album,
                            coroutineScope,
                            api,
                            loadingState,
                            albumPhotosState,
                            albumNameState,
                            openAlbumIdState,
                            messageState,
                        ),
                    ),
                shape = MaterialTheme.shapes.medium,
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                content = {
                    AlbumCardContent(album, session).run { invoke() }
                },
            )
        }
}

/** The album grid's item content: one AlbumGridItem over the list, called per index. */
internal fun albumItemContent(
    items: List<Album>,
    coroutineScope: CoroutineScope,
    api: StodApi,
    loadingState: MutableState<Boolean>,
    albumPhotosState: MutableState<List<Photo>>,
    albumNameState: MutableState<String>,
    openAlbumIdState: MutableState<Int?>,
    messageState: MutableState<String?>,
    session: SessionManager,
): @Composable LazyGridItemScope.(Int) -> Unit {
    // Built once for each call of albumItemContent, so every index shares one instance and one
    // list; a changed list needs a new call.
    val item = AlbumGridItem(items, coroutineScope, api, loadingState, albumPhotosState, albumNameState, openAlbumIdState, messageState, session)
    // The returned lambda has LazyGridItemScope as its receiver, so this is the item scope that is
    // passed on.
    return { i -> item(this, i) }
}
