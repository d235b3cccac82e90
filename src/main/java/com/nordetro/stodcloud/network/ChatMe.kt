/*
 * Holds the id and display name that ChatDirectoryResponse returns as its me field.
 */
package com.nordetro.stodcloud.network

data class ChatMe(
    val id: Int,
    val display_name: String
)
