package com.nordetro.stodcloud.ui.chat

// Reloads the channel list in response to a socket message.
internal suspend fun loadChannelsOnMessage(chatApi: com.nordetro.stodcloud.network.StodApi, channelsDelegate: androidx.compose.runtime.MutableState<List<com.nordetro.stodcloud.network.ChatChannel>>, errorDelegate: androidx.compose.runtime.MutableState<String?>) {
    // The message content is not used; the whole channel list is fetched again.
    loadChannels(chatApi,channelsDelegate,errorDelegate)
}
