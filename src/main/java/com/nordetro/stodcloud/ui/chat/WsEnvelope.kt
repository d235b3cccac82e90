/*
 * Models one incoming socket message as a flat record whose every field is nullable, so a message
 * may leave any of them null.
 */
package com.nordetro.stodcloud.ui.chat

import com.nordetro.stodcloud.network.ChatMessage

/**
 * Even type may be null, so a reader must check it before relying on the other fields.
 */
internal data class WsEnvelope(
    val type: String?,
    val message: ChatMessage?,
    val channel_id: Int?,
    val chat_user_id: Int?,
    val last_read_message_id: Int?,
    val from_chat_user_id: Int?,
    val from_display_name: String?,
    val call_type: String?,
    val sdp: SdpPayload?,
    val candidate: IceCandidatePayload?
)
