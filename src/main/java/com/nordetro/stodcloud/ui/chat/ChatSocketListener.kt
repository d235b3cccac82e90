/*
 * Runs the chat WebSocket for one connection. On open it sends an auth frame carrying the ticket.
 * Incoming JSON envelopes are then routed by their type field into shared Compose state (the
 * messages list, read receipts, the connected flag) or into the call controller for call
 * signalling. After a failure or a completed close it marks the connection as down and launches a
 * helper that rebuilds the socket with these same state holders.
 */
package com.nordetro.stodcloud.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.google.gson.Gson
import com.nordetro.stodcloud.chat.CallController
import com.nordetro.stodcloud.chat.IceCandidateData
import com.nordetro.stodcloud.network.ChatChannel
import com.nordetro.stodcloud.network.ChatMessage
import com.nordetro.stodcloud.network.StodApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Every state holder passed in here is written by this listener, so the UI reading them sees
 * socket events directly.
 */
class ChatSocketListener(
    private val gson: Gson,
    private val ticket: String,
    private val socketRef: MutableState<WebSocket?>,
    private val scope: CoroutineScope,
    private val channelReads: SnapshotStateMap<Int, Map<Int, Int>>,
    private val callController: CallController,
    private val connected: MutableState<Boolean>,
    private val activeChannelId: MutableState<Int?>,
    private val messages: MutableState<List<ChatMessage>>,
    private val chatApi: StodApi,
    private val channels: MutableState<List<ChatChannel>>,
    private val error: MutableState<String?>,
    private val serverUrl: String,
    private val httpClient: OkHttpClient,
) : WebSocketListener() {

    override fun onOpen(webSocket: WebSocket, response: Response) {
        // The auth frame goes first, and connected turns true only when the server replies with
        // auth_ok.
        val authMsg = gson.toJson(WsAuthMsg("auth", ticket))
        webSocket.send(authMsg)
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        // If the text does not parse, the frame is dropped. Types the when block does not list are
        // also ignored.
        val env = try { gson.fromJson(text, WsEnvelope::class.java) } catch (e: Exception) { null }
        if (env == null) return

        when (env.type) {
            "new_message" -> {
                val msg = env.message ?: return
                // A message is appended and marked read only when it belongs to the open channel.
                // A message for any other channel only triggers the channel reload below.
                if (msg.channel_id == activeChannelId.value) {
                    messages.value = messages.value + msg
                    val readMsg = gson.toJson(WsMarkReadMsg("mark_read", msg.channel_id, msg.id))
                    // The socket is read from socketRef, so when it holds null no read mark is
                    // sent.
                    socketRef.value?.send(readMsg)
                }
                scope.launch { loadChannelsOnMessage(chatApi, channels, error) }
            }
            "auth_ok" -> connected.value = true
            "read_receipt" -> {
                val chanId = env.channel_id ?: return
                val userId = env.chat_user_id ?: return
                val msgId = env.last_read_message_id ?: return
                // The per-channel map is replaced rather than changed in place. For example, {7 to
                // 40} plus a receipt of user 7 at message 42 gives {7 to 42}, while user 9 would
                // add a second entry.
                val current = channelReads[chanId] ?: emptyMap()
                channelReads[chanId] = current + (userId to msgId)
            }
            "call_invite" -> {
                val chanId = env.channel_id ?: return
                val fromId = env.from_chat_user_id ?: return
                val sdp = env.sdp?.sdp ?: return
                // An invite missing its channel, sender or SDP is dropped. A missing name becomes
                // "Someone" and a missing call type becomes "audio".
                callController.handleInvite(chanId, fromId, env.from_display_name ?: "Someone", env.call_type ?: "audio", sdp)
            }
            "call_answer" -> {
                val sdp = env.sdp?.sdp ?: return
                scope.launch { handleAnswerOnMessage(callController, sdp) }
            }
            "ice_candidate" -> {
                val c = env.candidate ?: return
                val cand = c.candidate ?: return
                // A candidate without sdpMLineIndex is passed on with index 0.
                callController.handleIceCandidate(IceCandidateData(cand, c.sdpMid, c.sdpMLineIndex ?: 0))
            }
            "call_end", "call_reject" -> {
                // A remote hang-up and a rejection take the same path.
                callController.remoteEnded()
            }
        }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        connected.value = false
        // Waits 2 s, then reconnects with a fresh ticket.
        scope.launch {
            reconnectAfterFailure(scope, chatApi, serverUrl, socketRef, httpClient, gson, channelReads, callController, connected, activeChannelId, messages, channels, error)
        }
    }

    // A close from the server is answered, so the close completes and onClosed follows.
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        // A close and a failure both end in a reconnect attempt.
        connected.value = false
        scope.launch {
            reconnectAfterClose(scope, chatApi, serverUrl, socketRef, httpClient, gson, channelReads, callController, connected, activeChannelId, messages, channels, error)
        }
    }
}
