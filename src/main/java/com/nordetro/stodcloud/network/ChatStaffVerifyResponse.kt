/*
 * Wraps a status with a nullable chat token, user id, display name and message.
 */
package com.nordetro.stodcloud.network

data class ChatStaffVerifyResponse(
    val status: String,
    val chat_token: String?,
    val chat_user_id: Int?,
    val display_name: String?,
    val message: String?
)
