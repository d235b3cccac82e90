/*
 * Pairs a chat user id with the id of the last message that user read.
 */
package com.nordetro.stodcloud.network

data class ChatMemberRead(
    val chat_user_id: Int,
    val last_read_message_id: Int
)
