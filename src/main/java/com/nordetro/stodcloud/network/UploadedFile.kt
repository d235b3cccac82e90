/*
 * Server record of one stored file, with its size, MIME type and folder.
 */
package com.nordetro.stodcloud.network

data class UploadedFile(
    val id: Int,
    val name: String,
    val size: Long,
    val mime: String?,
    val folder_id: Int?
)
