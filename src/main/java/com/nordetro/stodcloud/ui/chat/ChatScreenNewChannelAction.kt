/*
 * Creates a group channel from the typed name and the selected member ids, then refreshes the
 * channel list and opens the new channel. Only the input check and closing the dialog happen at
 * once. The request runs in a coroutine on the given scope, where loadChannels is called before
 * openChannel. Any exception there becomes a message in the shared error state.
 */
package com.nordetro.stodcloud.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.google.gson.Gson
import com.nordetro.stodcloud.network.ChatChannel
import com.nordetro.stodcloud.network.ChatMessage
import com.nordetro.stodcloud.network.StodApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.WebSocket

internal class ChatScreenNewChannelAction(
    private val scope: CoroutineScope,
    private val name: MutableState<String>,
    private val showNewChannel: MutableState<Boolean>,
    private val chatApi: StodApi,
    private val selected: SnapshotStateList<Int>,
    private val channels: MutableState<List<ChatChannel>>,
    private val error: MutableState<String?>,
    private val context: Context,
    private val channelReads: SnapshotStateMap<Int, Map<Int, Int>>,
    private val socketRef: MutableState<WebSocket?>,
    private val gson: Gson,
    private val activeChannelId: MutableState<Int?>,
    private val messages: MutableState<List<ChatMessage>>,
) : () -> Unit {
    override fun invoke() {
        val n = getName(name).trim()
        // A name that is blank after trimming stops here, so the dialog stays open and no request
        // is sent.
        if (n.isEmpty()) return
        // The dialog is hidden before the request starts, so it closes even if creation later
        // fails.
        setShowNewChannel(showNewChannel, false)
        scope.launch {
            try {
                val r = chatApi.chatCreateChannel(
                    mapOf("name" to n, "member_ids" to selected.toList()),
                )
                // A null channel_id skips both the refresh and the open, and no error is shown.
                r.channel_id?.let {
                    loadChannels(chatApi, channels, error)
                    openChannel(
                        context,
                        chatApi,
                        channelReads,
                        socketRef,
                        gson,
                        activeChannelId,
                        messages,
                        error,
                        it,
                    )
                }
            } catch (e: Exception) {
                setError(error, "Could not create channel: ${e.message}")
            }
        }
    }
}
