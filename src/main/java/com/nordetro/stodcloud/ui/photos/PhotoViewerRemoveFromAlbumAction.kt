/*
 * Holds a callback and one photo; calling it with no arguments passes that photo to the removal
 * callback.
 */
package com.nordetro.stodcloud.ui.photos

import com.nordetro.stodcloud.network.Photo

/**
 * Binds one photo, so the click handler needs no arguments.
 */
class PhotoViewerRemoveFromAlbumAction(
    private val onRemoveFromAlbum: (Photo) -> Unit,
    private val current: Photo
) {
    operator fun invoke() = onRemoveFromAlbum(current)
}
