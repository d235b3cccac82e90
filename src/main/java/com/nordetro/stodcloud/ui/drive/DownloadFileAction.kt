/*
 * Downloads one drive file by id on the given coroutine scope, saves the response body to the
 * cache under the file's name and opens it with a chooser for its mime type. Any failure is
 * written as text into the shared actionMessage state instead.
 */
package com.nordetro.stodcloud.ui.drive

import android.content.Context
import androidx.compose.runtime.MutableState
import com.nordetro.stodcloud.network.DriveFile
import com.nordetro.stodcloud.network.StodApi
import com.nordetro.stodcloud.network.openWithChooser
import com.nordetro.stodcloud.network.saveToCacheAndGetUri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DownloadFileAction(
    private val scope: CoroutineScope,
    private val api: StodApi,
    private val file: DriveFile,
    private val context: Context,
    private val actionMessage: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                val resp = api.driveDownload(file.id)
                val body = resp.body()
                // Both a success status and a non-null body are required; an error status or an
                // empty body gives the generic message without any detail.
                if (resp.isSuccessful && body != null) {
                    val uri = saveToCacheAndGetUri(context, body, file.name)
                    openWithChooser(context, uri, file.mime)
                } else {
                    actionMessage.value = "Download failed."
                }
            } catch (e: Exception) {
                // Catches errors from the request, the cache write or the chooser; a null
                // e.message concatenates as "null".
                actionMessage.value = "Download failed: " + e.message
            }
        }
    }
}
