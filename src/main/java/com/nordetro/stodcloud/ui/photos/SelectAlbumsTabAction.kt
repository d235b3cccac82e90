/*
 * Switches the shared tab to albums; as a () -> Unit it fits any click callback.
 */
package com.nordetro.stodcloud.ui.photos

import androidx.compose.runtime.MutableState

class SelectAlbumsTabAction(
    private val tab: MutableState<PhotosTab>
) : () -> Unit
{
    override operator fun invoke()
    {
        tab.value = PhotosTab.ALBUMS
    }
}
