package com.nordetro.stodcloud.ui.chat

/** WebRTC signaling envelope. */
internal data class SdpPayload(
    val type: String?,
    val sdp: String?,
)
