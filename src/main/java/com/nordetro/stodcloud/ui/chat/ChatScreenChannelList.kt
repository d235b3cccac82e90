package com.nordetro.stodcloud.ui.chat

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Person

// Channel list: one RowCard per channel, keyed by channel; tapping a card opens that channel.
internal class ChatScreenChannelList(
    private val channelsDelegate: androidx.compose.runtime.MutableState<List<com.nordetro.stodcloud.network.ChatChannel>>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val context: android.content.Context,
    private val chatApi: com.nordetro.stodcloud.network.StodApi,
    private val channelReads: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, Map<Int, Int>>,
    private val socketRef: androidx.compose.runtime.MutableState<okhttp3.WebSocket?>,
    private val gson: com.google.gson.Gson,
    private val activeChannelIdDelegate: androidx.compose.runtime.MutableState<Int?>,
    private val messagesDelegate: androidx.compose.runtime.MutableState<List<com.nordetro.stodcloud.network.ChatMessage>>,
    private val errorDelegate: androidx.compose.runtime.MutableState<String?>
) : (androidx.compose.foundation.lazy.LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Reading the state here, inside the list builder, makes the list rebuild whenever
        // channelsDelegate is replaced.
        val channels = channelsDelegate.value
        // Keying by id keeps each row's state attached to its channel across reorders, and
        // LazyColumn rejects duplicate keys, so channel ids must be unique. A new click handler is
        // built for each row on every rebuild.
        lazyColumn.items(channels, key = { it.id }) { channel ->
            com.nordetro.stodcloud.ui.common.RowCard(
                icon = if (channel.is_dm) androidx.compose.material.icons.Icons.Filled.Person else androidx.compose.material.icons.Icons.Filled.Group,
                title = channel.name ?: "(unnamed)",
                subtitle = channel.last_body ?: "No messages yet",
                onClick = ChatScreenChannelClick(scope,channel,context,chatApi,channelReads,socketRef,gson,activeChannelIdDelegate,messagesDelegate,errorDelegate),
                trailing = ChatScreenChannelContent(channel)
            )
        }
    }
}
