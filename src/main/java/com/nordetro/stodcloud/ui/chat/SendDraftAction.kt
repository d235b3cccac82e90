/*
 * Sends the trimmed draft and then clears it, but only when connected and non-empty; "  " sends
 * nothing and leaves the draft.
 */
package com.nordetro.stodcloud.ui.chat

import androidx.compose.runtime.MutableState

internal class SendDraftAction(
    private val connected: Boolean,
    private val onSend: (String) -> Unit,
    private val draft: MutableState<String>
) {
    operator fun invoke() {
        val clean = draft.value.trim()
        if (clean.isNotEmpty() && connected) {
            onSend(clean)
            draft.value = ""
        }
    }
}
