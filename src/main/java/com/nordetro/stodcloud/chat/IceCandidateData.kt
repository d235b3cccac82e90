package com.nordetro.stodcloud.chat

/** A remote ICE candidate as received over the signalling socket. */
data class IceCandidateData(
    val candidate: String,
    val sdpMid: String?,
    val sdpMLineIndex: Int,
)
