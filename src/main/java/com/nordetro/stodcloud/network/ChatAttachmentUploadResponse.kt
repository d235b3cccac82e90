/*
 * Carries an upload's status string, any resulting ChatMessage, and optional message text.
 */
package com.nordetro.stodcloud.network

data class ChatAttachmentUploadResponse(
    val status: String,
    val chat_message: ChatMessage?,
    val message: String?
)
