/*
 * Fills a lazy grid with square, rounded, cropped thumbnails for a fixed photo list. Each
 * thumbnail loads through AuthImage from the server's download URL for that photo's id. Tapping a
 * thumbnail writes its position in the list to viewerIndex.
 */
package com.nordetro.stodcloud.ui.photos

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.nordetro.stodcloud.data.SessionManager
import com.nordetro.stodcloud.network.Photo
import com.nordetro.stodcloud.ui.common.AuthImage

/**
 * currentGrid is a plain list captured when the object is built, not a state, so the items reflect
 * that list.
 */
internal class PhotosGridContent(
    private val currentGrid: List<Photo>,
    private val session: SessionManager,
    private val viewerIndex: MutableState<Int?>,
) : (LazyGridScope) -> Unit {
    override fun invoke(scope: LazyGridScope) {
        // viewerIndex stores the grid position i, not the photo id, so it is only meaningful
        // against this same currentGrid.
        scope.items(currentGrid.size) { i ->
            val photo = currentGrid[i]
            // The path is appended straight to serverUrl with no separator. For example, serverUrl
            // "S/" and id 42 give "S/drive/download.php?id=42".
            AuthImage(
                url = "${session.serverUrl}drive/download.php?id=${photo.id}",
                contentDescription = photo.name,
                modifier = Modifier
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { viewerIndex.value = i },
                contentScale = ContentScale.Crop,
            )
        }
    }
}
