/*
 * Zero-argument callback that clears the album picker target by setting it to null.
 */
package com.nordetro.stodcloud.ui.photos

import androidx.compose.runtime.MutableState

internal class DismissAlbumPicker(
    private val showAlbumPickerFor: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        showAlbumPickerFor.setAlbumPickerTarget(null)
    }
}
