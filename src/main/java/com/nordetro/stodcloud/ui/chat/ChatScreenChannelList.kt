/*
 * Acts as the content lambda for a lazy list: the class is itself a (LazyListScope) -> Unit, so an
 * instance can go wherever a LazyColumn body is expected. It reads only the channel list. Every
 * other constructor argument is passed unchanged into the click handler built for each row, so all
 * rows share the same state holders.
 */
package com.nordetro.stodcloud.ui.chat

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.google.gson.Gson
import com.nordetro.stodcloud.network.ChatChannel
import com.nordetro.stodcloud.network.ChatMessage
import com.nordetro.stodcloud.network.StodApi
import com.nordetro.stodcloud.ui.common.RowCard
import kotlinx.coroutines.CoroutineScope
import okhttp3.WebSocket

// Channel list: one RowCard per channel, keyed by channel; tapping a card opens that channel.
internal class ChatScreenChannelList(
    private val channelsDelegate: MutableState<List<ChatChannel>>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val chatApi: StodApi,
    private val channelReads: SnapshotStateMap<Int, Map<Int, Int>>,
    private val socketRef: MutableState<WebSocket?>,
    private val gson: Gson,
    private val activeChannelIdDelegate: MutableState<Int?>,
    private val messagesDelegate: MutableState<List<ChatMessage>>,
    private val errorDelegate: MutableState<String?>
) : (LazyListScope) -> Unit {
    /**
     * Each call builds a new ChatScreenChannelClick and ChatScreenChannelContent for every row.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        // The list is read once per call and every row comes from this value. An empty list
        // produces no rows.
        val channels = channelsDelegate.value
        // Keying by id ties each row's identity to its channel across reloads and reorders. Ids
        // must be unique, because a lazy list rejects duplicate keys.
        lazyColumn.items(channels, key = { it.id }) { channel ->
            RowCard(
                icon = if (channel.is_dm) Icons.Filled.Person else Icons.Filled.Group,
                title = channel.name ?: "(unnamed)",
                subtitle = channel.last_body ?: "No messages yet",
                onClick = ChatScreenChannelClick(scope,channel,context,chatApi,channelReads,socketRef,gson,activeChannelIdDelegate,messagesDelegate,errorDelegate),
                trailing = ChatScreenChannelContent(channel)
            )
        }
    }
}
