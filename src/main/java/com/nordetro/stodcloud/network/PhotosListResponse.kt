/*
 * Pairs a status string with a non-null list of Photo records.
 */
package com.nordetro.stodcloud.network

data class PhotosListResponse(
    val status: String,
    val photos: List<Photo>
)
