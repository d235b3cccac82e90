/*
 * Supplies the top bar action buttons, chosen from the open album and the current tab: the photo
 * picker on the all-photos tab, the create-album trigger on the albums tab, and nothing while an
 * album is open.
 */
package com.nordetro.stodcloud.ui.photos

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class TopAppBarActions(
    private val openAlbumId: MutableState<Int?>,
    private val tab: MutableState<PhotosTab>,
    private val pickPhotosLauncher: ManagedActivityResultLauncher<Array<String>, @JvmSuppressWildcards List<Uri>>,
    private val showCreateAlbumDialog: MutableState<Boolean>

)
{
    @Composable
    operator fun invoke(scope: RowScope) {
            // Both checks require no open album and test different tab values, so at most one
            // button shows at a time.
            if (openAlbumId.value == null && tab.value == PhotosTab.ALL) {
                // The picker only offers image MIME types, and the chosen Uris go to the
                // launcher's own result callback.
                IconButton(onClick = { pickPhotosLauncher.launch(arrayOf("image/*")) }) {
                    Icon(Icons.Filled.AddPhotoAlternate, contentDescription = "Add photos")
                }
            }
            if (openAlbumId.value == null && tab.value == PhotosTab.ALBUMS) {
                // This only sets the dialog flag, and the dialog appears wherever
                // showCreateAlbumDialog is read.
                IconButton(onClick = remember { { showCreateAlbumDialog.value = true } }) {
                    Icon(Icons.Filled.CreateNewFolder, contentDescription = "New album")
                }
            }
        }
}
