/*
 * Describes one channel, flagged by is_dm, with latest body, latest time and unread count.
 */
package com.nordetro.stodcloud.network

data class ChatChannel(
    val id: Int,
    val is_dm: Boolean,
    val name: String?,
    val dm_other_id: Int?,
    val last_body: String?,
    val last_at: String?,
    val unread_count: Int
)
