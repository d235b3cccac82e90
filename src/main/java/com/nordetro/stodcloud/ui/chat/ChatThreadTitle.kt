/*
 * Shows the channel's name as a composable title, or a fixed label when no name is available.
 */
package com.nordetro.stodcloud.ui.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.nordetro.stodcloud.network.ChatChannel

internal class ChatThreadTitle(
    private val channel: ChatChannel?,
) {

    @Composable
    operator fun invoke() {
        Text(channel?.name ?: "Chat")
    }
}
