/*
 * Releases the shared player and clears its state when the Compose disposable effect ends, so no
 * player outlives it.
 */
package com.nordetro.stodcloud.ui.chat

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class ChatAudioPlayerDisposable(
    private val mediaPlayer: MutableState<MediaPlayer?>,
) : DisposableEffectResult {

    override fun dispose() {
        // The null check skips release when no player was ever stored.
        mediaPlayer.value?.release()
        mediaPlayer.value = null
    }
}
