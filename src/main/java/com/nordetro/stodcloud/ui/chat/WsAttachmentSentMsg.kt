package com.nordetro.stodcloud.ui.chat

/** WebSocket message announcing that an attachment was sent for a message in a channel. */
internal data class WsAttachmentSentMsg(
    val type: String,
    val channel_id: Int,
    val message_id: Int,
)
