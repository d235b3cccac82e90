/*
 * Downloads a photo's bytes, saves them through saveToCacheAndGetUri under the photo's name, and
 * passes the uri and MIME type to openWithChooser.
 */
package com.nordetro.stodcloud.ui.photos

import android.content.Context
import androidx.compose.runtime.MutableState
import com.nordetro.stodcloud.network.Photo
import com.nordetro.stodcloud.network.StodApi
import com.nordetro.stodcloud.network.openWithChooser
import com.nordetro.stodcloud.network.saveToCacheAndGetUri

internal suspend fun downloadPhoto(
    api: StodApi,
    photo: Photo,
    context: Context,
    message: MutableState<String?>
) {
    try {
        val body = api.driveDownload(photo.id)
        // An unsuccessful response or a null body skips the save and sets no message. Only a
        // thrown exception reports a failure.
        if (body.isSuccessful && body.body() != null) {
            val uri = saveToCacheAndGetUri(context, body.body()!!, photo.name)
            openWithChooser(context, uri, photo.mime)
        }
    } catch (e: Exception) {
        message.value = "Download failed: ${e.message}"
    }
}
