/*
 * Parsed album-list reply; albums, id, name and message may each be absent.
 */
package com.nordetro.stodcloud.network

data class AlbumsResponse(
    val status: String,
    val albums: List<Album>?,
    val id: Int?,
    val name: String?,
    val message: String?
)
