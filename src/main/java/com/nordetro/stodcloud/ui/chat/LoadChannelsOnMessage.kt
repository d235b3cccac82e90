package com.nordetro.stodcloud.ui.chat

import androidx.compose.runtime.MutableState
import com.nordetro.stodcloud.network.ChatChannel
import com.nordetro.stodcloud.network.StodApi

// Reloads the channel list in response to a socket message.
internal suspend fun loadChannelsOnMessage(chatApi: StodApi, channelsDelegate: MutableState<List<ChatChannel>>, errorDelegate: MutableState<String?>) {
    // The message content is not used; the whole channel list is fetched again.
    loadChannels(chatApi,channelsDelegate,errorDelegate)
}
