/*
 * Upload reply: status, optional message, and the stored file's record.
 */
package com.nordetro.stodcloud.network

data class UploadResponse(
    val status: String,
    val message: String?,
    val file: UploadedFile?
)
