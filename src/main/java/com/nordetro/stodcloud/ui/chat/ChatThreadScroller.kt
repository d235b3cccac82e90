/*
 * Animates the chat list to its last message.
 */
package com.nordetro.stodcloud.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import com.nordetro.stodcloud.network.ChatMessage

internal class ChatThreadScroller(
    private val listState: LazyListState,
    private val messages: List<ChatMessage>,
) {

    suspend fun scrollToLatest() {
        // The last index is size minus one, so three messages scroll to index 2.
        listState.animateScrollToItem(messages.size - 1)
    }
}
