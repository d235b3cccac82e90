// Stand-in for the org.webrtc factory, sources and tracks of io.getstream:stream-webrtc-android
// (native engine, not loadable on a desktop JVM). Tracks carry no media, only their id, kind and
// enabled flag. Only the members the app calls.
package org.webrtc

import android.content.Context

class PeerConnectionFactory private constructor() {

    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic fun builder(context: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        /**
         * Both codec factories are dropped, unlike the real builder, which hands them to the
         * native engine.
         */
        fun setVideoEncoderFactory(factory: VideoEncoderFactory) = this
        fun setVideoDecoderFactory(factory: VideoDecoderFactory) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    /**
     * Ignores the configuration and never returns null, which the real factory can do.
     */
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id)
    fun createVideoSource(isScreencast: Boolean) = VideoSource()
    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack(id)

    companion object {
        // Does nothing here; the real initialize loads the native library and must run before a
        // factory is built.
        @JvmStatic fun initialize(options: InitializationOptions) {}
        @JvmStatic fun builder() = Builder()
    }
}

interface VideoEncoderFactory
interface VideoDecoderFactory

class DefaultVideoEncoderFactory(
    eglContext: EglBase.Context?, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean,
) : VideoEncoderFactory

class DefaultVideoDecoderFactory(eglContext: EglBase.Context?) : VideoDecoderFactory

open class MediaStreamTrack internal constructor(private val id: String, private val kind: String) {
    private var enabled = true
    private var disposed = false
    fun id() = id
    fun kind() = kind
    fun enabled() = checkExists().enabled
    fun setEnabled(enable: Boolean): Boolean {
        checkExists().enabled = enable
        return true
    }

    /** As in the real engine, a track is freed once; using it afterwards throws. */
    open fun dispose() {
        checkExists().disposed = true
    }

    protected fun checkExists() = apply { check(!disposed) { "MediaStreamTrack has been disposed." } }
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id, "audio")

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id, "video") {
    private val sinks = mutableSetOf<VideoSink>()

    fun addSink(sink: VideoSink) {
        checkExists()
        sinks += sink
    }

    /** A sink the track no longer has (it was removed, or the track disposed) is passed over. */
    fun removeSink(sink: VideoSink) {
        if (sinks.remove(sink)) checkExists()
    }

    override fun dispose() {
        sinks.clear()
        super.dispose()
    }
}

/** Sources carry no media here, so freeing one has nothing to release. */
class AudioSource internal constructor() {
    fun dispose() {}
}

class VideoSource internal constructor() {
    val capturerObserver: CapturerObserver = object : CapturerObserver {}
    fun dispose() {}
}
