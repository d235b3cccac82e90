/*
 * Pairs a status string with an optional channel id and optional message.
 */
package com.nordetro.stodcloud.network

data class ChatChannelIdResponse(
    val status: String,
    val channel_id: Int?,
    val message: String?
)
