/*
 * Holds a fetched document; every field except status may be null.
 */
package com.nordetro.stodcloud.network

data class DocumentGetResponse(
    val status: String,
    val id: Int?,
    val title: String?,
    val content: String?,
    val updated_at: String?,
    val message: String?
)
