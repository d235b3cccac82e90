/*
 * Builds a public booking URL from the server address and the current slug, then opens the system
 * share sheet with it as plain text.
 */
package com.nordetro.stodcloud.ui.calendar

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.nordetro.stodcloud.data.SessionManager

class ShareBookingLinkAction(
    private val session: SessionManager,
    private val context: Context,
    private val slugState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // This is plain concatenation, so serverUrl must already end with a path separator, and
        // the slug is inserted exactly as stored.
        val url = session.serverUrl + "book.php?u=" + slugState.value
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, "Schedule a meeting with me: $url")
        }
        // The chooser lists every app that accepts ACTION_SEND with text/plain.
        context.startActivity(Intent.createChooser(send, "Share booking link"))
    }
}
