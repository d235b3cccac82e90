/*
 * A click callback object for one channel row. Invoking it launches a coroutine in the given scope
 * that calls openChannel with the channel's id and all the shared chat state holders, so
 * openChannel can update them.
 */
package com.nordetro.stodcloud.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.google.gson.Gson
import com.nordetro.stodcloud.network.ChatChannel
import com.nordetro.stodcloud.network.ChatMessage
import com.nordetro.stodcloud.network.StodApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.WebSocket

// Tapping a channel row opens that channel.
internal class ChatScreenChannelClick(
    private val scope: CoroutineScope,
    private val channel: ChatChannel,
    private val context: Context,
    private val chatApi: StodApi,
    private val channelReads: SnapshotStateMap<Int, Map<Int, Int>>,
    private val socketRef: MutableState<WebSocket?>,
    private val gson: Gson,
    private val activeChannelId: MutableState<Int?>,
    private val messages: MutableState<List<ChatMessage>>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Each tap launches its own coroutine and returns at once; the work is cancelled along
        // with scope.
        scope.launch {
            openChannel(context, chatApi, channelReads, socketRef, gson, activeChannelId, messages, error, channel.id)
        }
    }
}
