/*
 * Writes each new text value into the shared draft state, replacing it whole.
 */
package com.nordetro.stodcloud.ui.chat

import androidx.compose.runtime.MutableState

internal class DraftChangeHandler(
    private val draft: MutableState<String>
) {
    operator fun invoke(it: String) {
        draft.value = it
    }
}
