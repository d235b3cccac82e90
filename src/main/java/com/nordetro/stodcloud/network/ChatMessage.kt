/*
 * Holds one chat message; type defaults to "text" and every attachment field defaults to null, so
 * only the first six values are required.
 */
package com.nordetro.stodcloud.network

data class ChatMessage(
    val id: Int,
    val channel_id: Int,
    val sender_id: Int,
    val body: String,
    val created_at: String,
    val sender_name: String,
    val type: String = "text",
    val attachment_original_name: String? = null,
    val attachment_mime: String? = null,
    val attachment_size: Int? = null,
    val attachment_duration: Int? = null
)
