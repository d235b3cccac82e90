/*
 * On a socket failure, this waits two seconds and then calls connectSocket with all arguments
 * unchanged. It shares the same channel, message, read and call-controller state as the failed
 * connection.
 */
package com.nordetro.stodcloud.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.google.gson.Gson
import com.nordetro.stodcloud.chat.CallController
import com.nordetro.stodcloud.network.ChatChannel
import com.nordetro.stodcloud.network.ChatMessage
import com.nordetro.stodcloud.network.StodApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient
import okhttp3.WebSocket

// Waits 2s after a socket failure, then reconnects.
internal suspend fun reconnectAfterFailure(scope: CoroutineScope, chatApi: StodApi, serverUrl: String, socketRef: MutableState<WebSocket?>, httpClient: OkHttpClient, gson: Gson, channelReads: SnapshotStateMap<Int, Map<Int, Int>>, callController: CallController, connectedDelegate: MutableState<Boolean>, activeChannelIdDelegate: MutableState<Int?>, messagesDelegate: MutableState<List<ChatMessage>>, channelsDelegate: MutableState<List<ChatChannel>>, errorDelegate: MutableState<String?>) {
    // If the coroutine is cancelled while suspended here, a CancellationException ends the call
    // before any reconnect starts.
    delay(2000L)
    // The wait stays 2000 ms on every call. There is no attempt limit and no growing backoff in
    // this function.
    connectSocket(scope,chatApi,serverUrl,socketRef,httpClient,gson,channelReads,callController,connectedDelegate,activeChannelIdDelegate,messagesDelegate,channelsDelegate,errorDelegate)
}
