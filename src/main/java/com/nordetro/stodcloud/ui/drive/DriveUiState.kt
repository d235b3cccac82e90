/*
 * Immutable snapshot of one drive listing; the defaults describe a first load still running, with
 * no folder, items or error.
 */
package com.nordetro.stodcloud.ui.drive

import com.nordetro.stodcloud.network.Breadcrumb
import com.nordetro.stodcloud.network.DriveFile
import com.nordetro.stodcloud.network.DriveFolder

data class DriveUiState(
    val loading: Boolean = true,
    val currentFolderId: Int? = null,
    val currentFolderName: String? = null,
    val breadcrumb: List<Breadcrumb> = emptyList(),
    val folders: List<DriveFolder> = emptyList(),
    val files: List<DriveFile> = emptyList(),
    val error: String? = null,
)
