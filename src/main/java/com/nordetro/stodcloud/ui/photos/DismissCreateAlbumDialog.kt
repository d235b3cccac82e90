/*
 * Zero-argument callback that sets the create-album dialog flag to false, as a successful creation
 * does.
 */
package com.nordetro.stodcloud.ui.photos

import androidx.compose.runtime.MutableState

internal class DismissCreateAlbumDialog(
    private val showCreateAlbumDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCreateAlbumDialog.setShowCreateAlbumDialog(false)
    }
}
