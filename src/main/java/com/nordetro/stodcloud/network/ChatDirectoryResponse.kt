/*
 * Pairs a status string with an optional ChatMe and optional ChatDirectoryUser list.
 */
package com.nordetro.stodcloud.network

data class ChatDirectoryResponse(
    val status: String,
    val me: ChatMe?,
    val users: List<ChatDirectoryUser>?
)
