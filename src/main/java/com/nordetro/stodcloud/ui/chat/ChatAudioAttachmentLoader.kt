package com.nordetro.stodcloud.ui.chat

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ChatAudioAttachmentLoader(
    private val context: Context,
    private val downloadUrl: String,
    private val headerName: String,
    private val headerValue: String,
    private val isPlaying: MutableState<Boolean>,
    private val mediaPlayer: MutableState<MediaPlayer?>,
    private val isLoading: MutableState<Boolean>,
) {

    suspend fun load() {
        // Any failure is swallowed; the loading flag is cleared either way.
        runCatching {
            // setDataSource and prepare block, so they run on the IO dispatcher; the header pair
            // is sent with the stream request.
            val player = withContext(Dispatchers.IO) {
                MediaPlayer().apply {
                    setDataSource(context, Uri.parse(downloadUrl), mapOf(headerName to headerValue))
                    prepare()
                }
            }
            // The player is stored and marked playing only after start returns; one that fails to
            // start is released.
            runCatching {
                // Resets the playing flag when playback reaches the end.
                player.setOnCompletionListener {
                    isPlaying.value = false
                }
                player.start()
                mediaPlayer.value = player
                isPlaying.value = true
            }.onFailure { player.release() }
        }
        isLoading.value = false
    }
}
