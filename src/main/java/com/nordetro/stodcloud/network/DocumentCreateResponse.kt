/*
 * Carries a status with id, title and message fields that may each be null.
 */
package com.nordetro.stodcloud.network

data class DocumentCreateResponse(
    val status: String,
    val id: Int?,
    val title: String?,
    val message: String?
)
