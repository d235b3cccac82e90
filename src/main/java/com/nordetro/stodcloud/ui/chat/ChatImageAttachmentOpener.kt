/*
 * Holds the context, image loader, URL and message so that a caller can open an image attachment
 * externally with one suspending call.
 */
package com.nordetro.stodcloud.ui.chat

import android.content.Context
import coil.ImageLoader
import com.nordetro.stodcloud.network.ChatMessage

internal class ChatImageAttachmentOpener(
    private val context: Context,
    private val chatImageLoader: ImageLoader,
    private val downloadUrl: String,
    private val message: ChatMessage,
) {

    suspend fun open() {
        openImageExternally(context, chatImageLoader, downloadUrl, message)
    }
}
