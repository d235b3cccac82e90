/*
 * Starts a call by passing the kind "video" to onStartCall.
 */
package com.nordetro.stodcloud.ui.chat

internal class StartVideoCallAction(
    private val onStartCall: (String) -> Unit
) {
    operator fun invoke() {
        onStartCall("video")
    }
}
