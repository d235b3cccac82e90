/*
 * Renders one chat message as a composable value. The object holds the message together with the
 * server address, image loader, auth header and HTTP client. Invoking it draws the message in a
 * padded box, using an attachment view chosen by message type or plain text otherwise.
 */
package com.nordetro.stodcloud.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import com.nordetro.stodcloud.network.ChatMessage
import okhttp3.OkHttpClient

internal class ChatMessageItem(
    private val message: ChatMessage,
    private val serverUrl: String,
    private val chatImageLoader: ImageLoader,
    private val mine: Boolean,
    private val chatAuthHeaderName: String,
    private val chatAuthHeaderValue: String,
    private val attachmentHttpClient: OkHttpClient,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Box(
            Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Type strings must match exactly. Any other value falls back to the message body as
            // text, coloured onPrimary for the user's own messages and onSurfaceVariant otherwise.
            when (message.type) {
                "image" -> ChatImageAttachment(serverUrl, chatImageLoader, message, mine)
                "audio" -> ChatAudioAttachment(
                    serverUrl,
                    chatAuthHeaderName,
                    chatAuthHeaderValue,
                    message,
                    mine,
                )
                "file" -> ChatFileAttachment(attachmentHttpClient, serverUrl, message, mine)
                else -> Text(
                    message.body,
                    color = if (mine) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
