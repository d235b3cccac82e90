/*
 * Renders a chat thread by acting as a function on LazyListScope, so a lazy list calls it to
 * register one item per message. Each item first decides whether the message is the current
 * user's. That decision drives the alignment, the bubble colour, whether the sender name shows and
 * whether a read tick appears. The bubble body is handed to ChatMessageItem, which is built with
 * the server URL, image loader, auth header and HTTP client passed in here and then invoked. Read
 * state comes only from comparing each message id with readUpTo.
 */
package com.nordetro.stodcloud.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import coil.ImageLoader

import com.nordetro.stodcloud.network.ChatMessage

import okhttp3.OkHttpClient

/** Lazy list content of a chat thread: one bubble per message, own messages aligned to the end. */
internal class MessageListContent(
    private val messages: List<ChatMessage>,
    private val myId: Int?,
    private val serverUrl: String,
    private val chatImageLoader: ImageLoader,
    private val chatAuthHeaderName: String,
    private val chatAuthHeaderValue: String,
    private val attachmentHttpClient: OkHttpClient,
    private val readUpTo: Int,
) : (LazyListScope) -> Unit {
    /**
     * Only registers items here; each item's body is composed lazily by the list as it becomes
     * visible.
     */
    override fun invoke(listScope: LazyListScope) {
        // Keys by message id so item state follows its message when the list shifts; ids must be
        // unique within messages, since duplicate keys make the lazy list throw.
        listScope.items(
            count = messages.size,
            key = { index -> messages[index].id },
        ) { index ->
            val message = messages[index]
            // A null myId makes every message count as another sender's, so none is end-aligned or
            // gets a read tick.
            val isMine = myId != null && message.sender_id == myId
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = if (isMine) Alignment.End else Alignment.Start,
            ) {
                // The sender name labels only others' messages; own messages are told apart by
                // alignment and colour instead.
                if (!isMine) {
                    Text(
                        text = message.sender_name,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                Surface(
                    shape = MaterialTheme.shapes.medium,
                    color = if (isMine) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.surfaceVariant
                    },
                ) {
                    // Built fresh for each item and invoked at once, with mine and the same
                    // attachment credentials and client shared by every item.
                    ChatMessageItem(
                        message = message,
                        serverUrl = serverUrl,
                        chatImageLoader = chatImageLoader,
                        mine = isMine,
                        chatAuthHeaderName = chatAuthHeaderName,
                        chatAuthHeaderValue = chatAuthHeaderValue,
                        attachmentHttpClient = attachmentHttpClient,
                    )()
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Shows created_at exactly as received, with no date formatting.
                    Text(
                        text = message.created_at,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    if (isMine) {
                        Spacer(modifier = Modifier.width(4.dp))
                        // Treats every own message with an id at or below readUpTo as read, so ids
                        // are taken to grow in send order; for example, with readUpTo 42, ids 40
                        // and 42 show as read and id 43 as sent.
                        val isRead = message.id <= readUpTo
                        // A read message gets a double tick tinted secondary, otherwise a single
                        // muted tick; the content description gives screen readers the same state.
                        Icon(
                            imageVector = if (isRead) Icons.Filled.DoneAll else Icons.Filled.Done,
                            contentDescription = if (isRead) "Read" else "Sent",
                            modifier = Modifier.size(14.dp),
                            tint = if (isRead) {
                                MaterialTheme.colorScheme.secondary
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                        )
                    }
                }
            }
        }
    }
}
