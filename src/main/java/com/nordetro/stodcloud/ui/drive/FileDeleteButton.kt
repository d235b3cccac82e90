/*
 * Delete icon for a file row. A tap deletes nothing itself; it stores a ("file", id) pair in the
 * shared pendingDelete state, leaving confirmation and the real deletion to whatever observes it.
 */
package com.nordetro.stodcloud.ui.drive

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.nordetro.stodcloud.network.DriveFile

internal class FileDeleteButton(
    private val file: DriveFile,
    private val pendingDelete: MutableState<Pair<String, Int>?>
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = remember(file) { { pendingDelete.value = "file" to file.id } },
            content = { Icon(Icons.Filled.Delete, contentDescription = "Delete file") }
        )
    }
}
