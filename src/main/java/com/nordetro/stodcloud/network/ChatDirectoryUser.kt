/*
 * One directory entry: a numeric id, a display name and a kind string.
 */
package com.nordetro.stodcloud.network

data class ChatDirectoryUser(
    val id: Int,
    val display_name: String,
    val kind: String
)
