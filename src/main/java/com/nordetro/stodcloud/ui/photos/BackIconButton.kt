/*
 * Renders the top bar's navigation button, which closes an open album first and calls the outer
 * back callback only when no album is open.
 */
package com.nordetro.stodcloud.ui.photos

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class BackIconButton(
    private val onBack: () -> Unit,
    private val openAlbumId: MutableState<Int?>
)
{
    @Composable
    operator fun invoke() {
            // Leaves an open album first, otherwise navigates back
            IconButton(onClick = remember(onBack) { {
                if (openAlbumId.value != null) openAlbumId.value = null else onBack()
            } }) {
                // The icon uses the same album check as the click, so the icon always matches the
                // action taken.
                if (openAlbumId.value != null) {
                    Icon(Icons.Filled.ArrowBack, contentDescription = "Back to albums")
                } else {
                    Icon(Icons.Filled.Home, contentDescription = "Dashboard")
                }
            }
    }
}
