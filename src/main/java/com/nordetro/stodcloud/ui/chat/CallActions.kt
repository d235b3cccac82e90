/*
 * Adds audio and video call buttons to a top app bar, but only for a non-null channel whose is_dm
 * flag is set; in every other case it draws nothing. Each button runs a remembered action that
 * passes its call kind, "audio" or "video", to the same onStartCall callback.
 */
package com.nordetro.stodcloud.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.nordetro.stodcloud.network.ChatChannel

internal class CallActions(
    private val channel: ChatChannel?,
    private val onStartCall: (String) -> Unit
) {
    @Composable
    operator fun invoke(topAppBar: RowScope) {
        // Call buttons are only offered in direct-message channels
        if (channel == null || !channel.is_dm) return
        // Keying remember on onStartCall keeps one action across recompositions and builds a new
        // one only when a different callback is supplied.
        val startAudioCall = remember(onStartCall) { StartAudioCallAction(onStartCall) }
        IconButton(onClick = { startAudioCall() }) {
            Icon(imageVector = Icons.Filled.Call, contentDescription = "Audio call")
        }
        val startVideoCall = remember(onStartCall) { StartVideoCallAction(onStartCall) }
        IconButton(onClick = { startVideoCall() }) {
            Icon(imageVector = Icons.Filled.Videocam, contentDescription = "Video call")
        }
    }
}
