/*
 * Maps a chat message to its id field and nothing more.
 */
package com.nordetro.stodcloud.ui.chat

import com.nordetro.stodcloud.network.ChatMessage

private class MessageIdSelector {
    operator fun invoke(it: ChatMessage) = it.id
}
