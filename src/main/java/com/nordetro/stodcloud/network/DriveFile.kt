/*
 * Describes one stored file; mime and folder_id may be null, the other fields may not.
 */
package com.nordetro.stodcloud.network

data class DriveFile(
    val id: Int,
    val name: String,
    val size: Long,
    val mime: String?,
    val starred: Boolean,
    val folder_id: Int?,
    val created_at: String
)
