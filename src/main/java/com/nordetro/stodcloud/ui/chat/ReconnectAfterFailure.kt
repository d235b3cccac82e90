package com.nordetro.stodcloud.ui.chat

// Waits 2s after a socket failure, then reconnects.
internal suspend fun reconnectAfterFailure(scope: kotlinx.coroutines.CoroutineScope, chatApi: com.nordetro.stodcloud.network.StodApi, serverUrl: String, socketRef: androidx.compose.runtime.MutableState<okhttp3.WebSocket?>, httpClient: okhttp3.OkHttpClient, gson: com.google.gson.Gson, channelReads: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, Map<Int, Int>>, callController: com.nordetro.stodcloud.chat.CallController, connectedDelegate: androidx.compose.runtime.MutableState<Boolean>, activeChannelIdDelegate: androidx.compose.runtime.MutableState<Int?>, messagesDelegate: androidx.compose.runtime.MutableState<List<com.nordetro.stodcloud.network.ChatMessage>>, channelsDelegate: androidx.compose.runtime.MutableState<List<com.nordetro.stodcloud.network.ChatChannel>>, errorDelegate: androidx.compose.runtime.MutableState<String?>) {
    // A fixed 2000 ms pause that is the same on every attempt. If the coroutine is cancelled
    // during the pause, delay throws and no reconnect happens.
    kotlinx.coroutines.delay(2000L)
    // The same scope and state holders are handed on unchanged.
    connectSocket(scope,chatApi,serverUrl,socketRef,httpClient,gson,channelReads,callController,connectedDelegate,activeChannelIdDelegate,messagesDelegate,channelsDelegate,errorDelegate)
}
