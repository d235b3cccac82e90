package com.nordetro.stodcloud.ui.photos

import com.nordetro.stodcloud.network.Photo

/**
 * Binds one photo, so the click handler needs no arguments.
 */
class PhotoViewerActionThree(
    private val action: (Photo) -> Unit,
    private val current: Photo
) {
    operator fun invoke() = action(current)
}
