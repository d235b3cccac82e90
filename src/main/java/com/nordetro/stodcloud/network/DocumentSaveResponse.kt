/*
 * Holds the result of saving a document; updated_at and message may be null.
 */
package com.nordetro.stodcloud.network

data class DocumentSaveResponse(
    val status: String,
    val updated_at: String?,
    val message: String?       // optional
)
