/*
 * Draws the body of an album card inside a column: a fixed-height banner that shows the album
 * cover when there is one, then the album's name and its photo count. The cover is loaded by URL,
 * built from the session's server address and the album's cover id. Callers bring the column scope
 * by running the class's invoke as an extension, as the grid's Card content does.
 */
package com.nordetro.stodcloud.ui.photos

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.nordetro.stodcloud.data.SessionManager
import com.nordetro.stodcloud.network.Album

/**
 * AlbumGridItem creates one of these on each composition of a card, so it holds no state beyond
 * the album and the session.
 */
internal class AlbumCardContent(
    private val album: Album,
    private val session: SessionManager,
) {
    /**
     * Declared as a ColumnScope extension, so it can only be called inside a column's content,
     * such as a Card's content lambda.
     */
    @Composable operator fun ColumnScope.invoke() {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.TopStart,
            ) {
                // With no cover id the box stays empty, so the card keeps the same 120 dp height
                // with only the surfaceVariant background as a placeholder.
                if (album.cover_id != null) {
                    // The relative path is appended directly, so serverUrl must end in a slash; a
                    // serverUrl of "X/" and cover id 7 give "X/drive/download.php?id=7".
                    AsyncImage(
                        model = session.serverUrl + "drive/download.php?id=${album.cover_id}",
                        contentDescription = album.name,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
            Text(
                text = album.name,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(start = 8.dp, top = 8.dp, end = 8.dp),
            )
            // photo_count is inserted as it stands, so a count of 12 shows "12 photos".
            Text(
                text = "${album.photo_count} photos",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(start = 8.dp, bottom = 8.dp),
            )
        }
}
