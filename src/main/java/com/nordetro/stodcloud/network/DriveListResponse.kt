/*
 * Lists folders and files with a breadcrumb list; folder itself may be null.
 */
package com.nordetro.stodcloud.network

data class DriveListResponse(
    val status: String,
    val mode: String,
    val folder: Breadcrumb?,
    val breadcrumb: List<Breadcrumb>,
    val folders: List<DriveFolder>,
    val files: List<DriveFile>
)
