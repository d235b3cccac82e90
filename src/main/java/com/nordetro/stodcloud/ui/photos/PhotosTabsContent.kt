/*
 * Draws the photos screen's two tabs, All Photos and Albums. Each tab is shown as selected when
 * tabState holds its value, and clicking a tab switches tabState through its action.
 */
package com.nordetro.stodcloud.ui.photos

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PhotosTabsContent(private val tabState: MutableState<PhotosTab>) {
    @Composable operator fun invoke() {
        val selectedAll = tabState.value == PhotosTab.ALL
        // remember with no keys builds each action once for this call site and keeps it across
        // recompositions.
        val allClick = remember { SelectAllTabAction(tabState) }
        Tab(
            selected = selectedAll,
            onClick = allClick,
            text = { Text("All Photos") },
        )
        val selectedAlbums = tabState.value == PhotosTab.ALBUMS
        val albumsClick = remember { SelectAlbumsTabAction(tabState) }
        Tab(
            selected = selectedAlbums,
            onClick = albumsClick,
            text = { Text("Albums") },
        )
    }
}
