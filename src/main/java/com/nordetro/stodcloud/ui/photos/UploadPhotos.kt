/*
 * Runs in the caller's coroutine. Each uri goes through uriToMultipart to photoUpload, then the
 * uploading flag is set to false, a summary message is written and reloadAll is called.
 */
package com.nordetro.stodcloud.ui.photos

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.nordetro.stodcloud.network.Photo
import com.nordetro.stodcloud.network.StodApi
import com.nordetro.stodcloud.network.uriToMultipart
import kotlinx.coroutines.CoroutineScope

/** Uploads each picked photo sequentially, then refreshes. */
internal suspend fun uploadPhotos(
    uris: List<Uri>,
    api: StodApi,
    context: Context,
    message: MutableState<String?>,
    uploading: MutableState<Boolean>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    photos: MutableState<List<Photo>>,
) {
    // A failed upload is counted and does not stop the rest.
    var failed = 0
    uris.forEach { uri ->
        try {
            api.photoUpload(uriToMultipart(context, uri))
        } catch (e: Exception) {
            failed++
        }
    }
    uploading.setUploading(false)
    // For example, 5 uris with 2 failures give "Uploaded 3 of 5 (some failed)". No failures, even
    // for an empty list, set the message to null.
    message.setMessage(if (failed == 0) null else "Uploaded ${uris.size - failed} of ${uris.size} (some failed)")
    reloadAll(scope, api, loading, photos, message)
}
