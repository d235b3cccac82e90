/*
 * Holds the three nullable fields of one ICE candidate as data.
 */
package com.nordetro.stodcloud.ui.chat

internal data class IceCandidatePayload(
    val candidate: String?,
    val sdpMid: String?,
    val sdpMLineIndex: Int?,
)
