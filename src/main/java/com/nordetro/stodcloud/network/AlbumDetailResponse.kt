/*
 * Parsed album reply: a status plus nullable breadcrumb, photos and message.
 */
package com.nordetro.stodcloud.network

data class AlbumDetailResponse(
    val status: String,
    val album: Breadcrumb?,
    val photos: List<Photo>?,
    val message: String?
)
