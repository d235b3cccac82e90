/*
 * Stores each new album name unchanged in the shared state, without trimming.
 */
package com.nordetro.stodcloud.ui.photos

import androidx.compose.runtime.MutableState

class AlbumNameChangeHandler(
    private val nameState: MutableState<String>
) {
    operator fun invoke(newName: String) {
        nameState.value = newName
    }
}
