/*
 * Renders two top-bar icon buttons. One sets the shared showNewFolderDialog flag to true so
 * whoever observes it can show the dialog. The other opens the system document picker through the
 * supplied launcher.
 */
package com.nordetro.stodcloud.ui.drive

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class DriveTopAppBarActions(
    private val showNewFolderDialog: MutableState<Boolean>,
    private val pickFilesLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>
) {
    @Composable
    operator fun invoke(topAppBar: RowScope) {
        IconButton(
            onClick = remember { { showNewFolderDialog.value = true } },
            content = { Icon(Icons.Filled.CreateNewFolder, contentDescription = "New folder") }
        )
        IconButton(
            onClick = { pickFilesLauncher.launch(arrayOf("*/*")) },
            content = { Icon(Icons.Filled.UploadFile, contentDescription = "Upload files") }
        )
    }
}
