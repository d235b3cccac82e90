/*
 * Returns a composable lambda for a channel row's trailing slot: a Badge with the unread count
 * when it is above zero, otherwise nothing.
 */
package com.nordetro.stodcloud.ui.chat

import androidx.compose.material3.Badge
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.nordetro.stodcloud.network.ChatChannel

// Trailing content of a channel row: the unread count, when there is one.
internal fun ChatScreenChannelContent(channel: ChatChannel): @Composable () -> Unit = {
    if (channel.unread_count > 0) {
        Badge { Text(channel.unread_count.toString()) }
    }
}
