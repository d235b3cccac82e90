/*
 * Downloads a chat attachment with the given HTTP client, writes the body to the cache and opens
 * the resulting URI through a chooser. A failed response or a missing body opens nothing, and the
 * shared loading flag is cleared in every case.
 */
package com.nordetro.stodcloud.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.nordetro.stodcloud.network.ChatMessage
import com.nordetro.stodcloud.network.openWithChooser
import com.nordetro.stodcloud.network.saveToCacheAndGetUri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

internal class ChatFileAttachmentLoader(
    private val downloadUrl: String,
    private val httpClient: OkHttpClient,
    private val context: Context,
    private val message: ChatMessage,
    private val isLoading: MutableState<Boolean>,
) {

    suspend fun load() {
        // Any failure is swallowed; the loading flag is cleared either way.
        runCatching {
            // The blocking execute runs on the IO dispatcher; saving and opening then run back in
            // the caller's context.
            val response = withContext(Dispatchers.IO) {
                val request = Request.Builder().url(downloadUrl).build()
                httpClient.newCall(request).execute()
            }
            response.use {
                val body = it.body
                if (it.isSuccessful && body != null) {
                    // A message without an original name is saved under a fixed fallback name.
                    val name = message.attachment_original_name ?: "file"
                    val uri = saveToCacheAndGetUri(context, body, name)
                    openWithChooser(context, uri, message.attachment_mime)
                }
            }
        }
        isLoading.value = false
    }
}
