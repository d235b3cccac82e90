/*
 * Shows the open album's name as the title while an album id is set, and a fixed photos label
 * otherwise.
 */
package com.nordetro.stodcloud.ui.photos

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class AlbumTitleText(
    private val openAlbumId: MutableState<Int?>,
    private val albumName: MutableState<String>
)
{
    @Composable
    operator fun invoke() {
            Text(
                if (openAlbumId.value != null) "📚 ${albumName.value}" else "📷 Photos"
            )
    }
}
