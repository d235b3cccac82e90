/*
 * Describes one folder by id, name and creation time, none nullable.
 */
package com.nordetro.stodcloud.network

data class DriveFolder(
    val id: Int,
    val name: String,
    val created_at: String
)
