package com.nordetro.stodcloud.ui.photos

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.nordetro.stodcloud.network.Photo
import com.nordetro.stodcloud.network.StodApi
import com.nordetro.stodcloud.network.uriToMultipart
import kotlinx.coroutines.CoroutineScope

/** Uploads each picked photo sequentially, then refreshes. */
private suspend fun uploadPhotos(
    uris: List<Uri>,
    api: StodApi,
    context: Context,
    message: MutableState<String?>,
    uploading: MutableState<Boolean>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    photos: MutableState<List<Photo>>,
) {
    // A failed upload does not stop the rest, and each failure overwrites the message.
    uris.forEach { uri ->
        try {
            api.photoUpload(uriToMultipart(context, uri))
        } catch (e: Exception) {
            message.setMessage("Upload failed: ${e.message}")
        }
    }
    // Runs once after every picked photo has been tried, then reloads everything once.
    uploading.setUploading(false)
    reloadAll(scope, api, loading, photos, message)
}
