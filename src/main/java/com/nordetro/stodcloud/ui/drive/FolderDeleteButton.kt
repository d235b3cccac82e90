/*
 * Delete icon for a folder row. A tap only stores a ("folder", id) pair in the shared
 * pendingDelete state; the "folder" tag tells it apart from file entries using the same state.
 */
package com.nordetro.stodcloud.ui.drive

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.nordetro.stodcloud.network.DriveFolder

internal class FolderDeleteButton(
    private val folder: DriveFolder,
    private val pendingDelete: MutableState<Pair<String, Int>?>
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = remember(folder) { { pendingDelete.value = "folder" to folder.id } },
            content = { Icon(Icons.Filled.Delete, contentDescription = "Delete folder") }
        )
    }
}
