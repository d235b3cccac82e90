/*
 * Uploads the picked files one at a time into the current folder, then clears the uploading flag
 * and refreshes the listing.
 */
package com.nordetro.stodcloud.ui.drive

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.nordetro.stodcloud.network.StodApi
import com.nordetro.stodcloud.network.uriToMultipart
import okhttp3.RequestBody.Companion.toRequestBody

// A failed upload is reported and the remaining files are still uploaded.
internal suspend fun uploadPickedFiles(
    uris: List<Uri>,
    context: Context,
    api: StodApi,
    vm: DriveViewModel,
    uiState: State<DriveUiState>,
    actionMessageState: MutableState<String?>,
    uploadingState: MutableState<Boolean>,
) {
    uris.forEach { uri ->
        try {
            api.driveUpload(
                uriToMultipart(context, uri),
                uiState.value.currentFolderId?.toString()?.toRequestBody(),
            )
        } catch (error: Exception) {
            // Each failure overwrites the message, so only the last failure's text remains.
            actionMessageState.value = "Upload failed: ${error.message}"
        }
    }
    // Reached after every file, whether or not any upload failed.
    uploadingState.value = false
    vm.refresh()
}
