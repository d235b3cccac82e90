/*
 * Holds a required status string with a nullable message and integer id.
 */
package com.nordetro.stodcloud.network

data class PhotoUploadResponse(
    val status: String,
    val message: String?,
    val id: Int?
)
