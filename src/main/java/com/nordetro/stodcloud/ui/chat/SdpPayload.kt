package com.nordetro.stodcloud.ui.chat

/** WebRTC signaling envelope. */
private data class SdpPayload(
    val type: String?,
    val sdp: String?,
)
