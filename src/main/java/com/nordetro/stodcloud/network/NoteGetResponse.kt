/*
 * Holds a required status with nullable id, title, content, pinned flag, updated_at and message.
 */
package com.nordetro.stodcloud.network

data class NoteGetResponse(
    val status: String,
    val id: Int?,
    val title: String?,
    val content: String?,
    val pinned: Boolean?,
    val updated_at: String?,
    val message: String?
)
