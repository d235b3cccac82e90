/*
 * Fills a lazy list from the drive listing that uiState holds when the lambda is invoked, with one
 * row card per folder followed by one per file. A folder row's tap goes to LoadFolderAction with
 * the view model. A file row shows its formatted size, and its tap goes to DownloadFileAction.
 * Every row gets a trailing delete button built with the shared pendingDelete state.
 */
package com.nordetro.stodcloud.ui.drive

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.nordetro.stodcloud.network.StodApi
import com.nordetro.stodcloud.ui.common.RowCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DriveLazyColumnContent(
    private val uiState: State<DriveUiState>,
    private val model: DriveViewModel,
    private val pendingDelete: MutableState<Pair<String, Int>?>,
    private val scope: CoroutineScope,
    private val api: StodApi,
    private val context: Context,
    private val actionMessage: MutableState<String?>,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        // Folders are emitted before files, so they always sit above them in the list.
        listScope.items(uiState.value.folders) { folder ->
            RowCard(
                icon = Icons.Filled.Folder,
                title = folder.name,
                onClick = LoadFolderAction(model, folder),
                trailing = { FolderDeleteButton(folder, pendingDelete)() },
            )
        }
        // Tapping a file starts a download in scope; a failure becomes actionMessage and does not
        // throw.
        listScope.items(uiState.value.files) { file ->
            RowCard(
                icon = Icons.Filled.InsertDriveFile,
                title = file.name,
                subtitle = formatBytes(file.size),
                onClick = DownloadFileAction(scope, api, file, context, actionMessage),
                trailing = { FileDeleteButton(file, pendingDelete)() },
            )
        }
    }
}
