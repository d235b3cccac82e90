/*
 * Starts a direct-message channel with one directory user. It hides the DM dialog, then, in a
 * coroutine on the given scope, asks the API for a DM with that user's id, reloads the channel
 * list and opens the returned channel. Unlike the new-channel action, it sends no name and has no
 * input check.
 */
package com.nordetro.stodcloud.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.google.gson.Gson
import com.nordetro.stodcloud.network.ChatChannel
import com.nordetro.stodcloud.network.ChatDirectoryUser
import com.nordetro.stodcloud.network.ChatMessage
import com.nordetro.stodcloud.network.StodApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.WebSocket

internal class ChatScreenNewDmAction(
    private val scope: CoroutineScope,
    private val showNewDm: MutableState<Boolean>,
    private val chatApi: StodApi,
    private val user: ChatDirectoryUser,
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
        // Hidden before the launch, so the dialog closes whatever the request's outcome.
        setShowNewDm(showNewDm, false)
        scope.launch {
            try {
                val r = chatApi.chatCreateDm(mapOf("with_chat_user_id" to user.id))
                // Without a channel_id nothing is reloaded or opened, and no error is shown.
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
                // Any exception from the create, reload or open calls is caught here and stored as
                // a message prefixed with the action.
                setError(error, "Could not start DM: ${e.message}")
            }
        }
    }
}
