/*
 * Wraps a status with nullable message and read-marker lists and an optional message text.
 */
package com.nordetro.stodcloud.network

data class ChatMessagesResponse(
    val status: String,
    val messages: List<ChatMessage>?,
    val member_reads: List<ChatMemberRead>?,
    val message: String?
)
