/*
 * Pairs a status string with a nullable list of ChatChannel entries.
 */
package com.nordetro.stodcloud.network

data class ChatChannelsResponse(
    val status: String,
    val channels: List<ChatChannel>?
)
