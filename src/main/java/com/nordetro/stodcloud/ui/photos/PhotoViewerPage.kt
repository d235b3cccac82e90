/*
 * Draws one pager page: it looks up the photo at the page index and loads its image asynchronously
 * from the server's download endpoint by photo id.
 */
package com.nordetro.stodcloud.ui.photos

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.rememberAsyncImagePainter
import com.nordetro.stodcloud.network.Photo

class PhotoViewerPage(
    private val photos: List<Photo>,
    private val serverUrl: String
)
{
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(
        pagerScope: PagerScope,
        page: Int) {

        // page must be a valid index into photos, or this throws IndexOutOfBoundsException.
        val photo = photos[page]

        Image(
            painter = rememberAsyncImagePainter(
                "${serverUrl}drive/download.php?id=${photo.id}"
            ),
            contentDescription = photo.name,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit // preserves aspect ratio
        )
    }
}
