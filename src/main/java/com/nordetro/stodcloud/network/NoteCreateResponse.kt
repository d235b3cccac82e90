/*
 * Holds a required status string with nullable id, title and message values.
 */
package com.nordetro.stodcloud.network

data class NoteCreateResponse(
    val status: String,
    val id: Int?,
    val title: String?,
    val message: String?
)
