/*
 * Describes one photo by id, name, byte size and created_at; only mime is nullable.
 */
package com.nordetro.stodcloud.network

data class Photo(
    val id: Int,
    val name: String,
    val mime: String?,
    val size: Long,
    val created_at: String
)
