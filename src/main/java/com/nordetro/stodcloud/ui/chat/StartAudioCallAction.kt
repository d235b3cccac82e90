/*
 * Starts a call by passing the kind "audio" to onStartCall.
 */
package com.nordetro.stodcloud.ui.chat

internal class StartAudioCallAction(
    private val onStartCall: (String) -> Unit
) {
    operator fun invoke() {
        onStartCall("audio")
    }
}
