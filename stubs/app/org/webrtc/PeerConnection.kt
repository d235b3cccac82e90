// Stand-in for the org.webrtc peer connection of io.getstream:stream-webrtc-android, whose native
// engine cannot load on a desktop JVM. It carries no media: the session description it makes up
// lists the tracks added, the other side's setRemoteDescription reports those tracks through
// onAddTrack, and setLocalDescription hands one made-up host candidate per track to the observer.
// Only the members the app calls.
package org.webrtc

class PeerConnection internal constructor(private val observer: Observer) {

    interface Observer {
        fun onSignalingChange(newState: SignalingState)
        fun onIceConnectionChange(newState: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(channel: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?)
    }

    // Named by the observer's callbacks; the stand-in never reports them.
    enum class SignalingState
    enum class IceConnectionState
    enum class IceGatheringState

    enum class SdpSemantics { UNIFIED_PLAN }

    class IceServer private constructor(val url: String, val username: String, val password: String) {
        class Builder internal constructor(private val url: String) {
            private var username = ""
            private var password = ""
            fun setUsername(username: String) = apply { this.username = username }
            fun setPassword(password: String) = apply { this.password = password }
            fun createIceServer() = IceServer(url, username, password)
        }

        companion object {
            @JvmStatic fun builder(url: String) = Builder(url)
        }
    }

    class RTCConfiguration(val iceServers: List<IceServer>) {
        var sdpSemantics = SdpSemantics.UNIFIED_PLAN
    }

    private val tracks = mutableListOf<MediaStreamTrack>()
    /** The other side's tracks, reported through onAddTrack; they belong to this connection. */
    private val remoteTracks = mutableListOf<MediaStreamTrack>()
    private val remoteCandidates = mutableListOf<IceCandidate>()
    var remoteDescription: SessionDescription? = null
        private set

    /**
     * Returns nothing, while the real addTrack returns an RtpSender.
     */
    fun addTrack(track: MediaStreamTrack) {
        tracks += track
    }

    /**
     * Answers the observer at once on the caller's thread and ignores the constraints; the real
     * engine answers later from its own signaling thread.
     */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) =
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, describeTracks()))

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) =
        if (remoteDescription == null) observer.onCreateFailure("no remote offer")
        else observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, describeTracks()))

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) {
        observer.onSetSuccess()
        tracks.forEachIndexed { i, track ->
            this.observer.onIceCandidate(
                IceCandidate(i.toString(), i, "candidate:1 1 udp 2122260223 127.0.0.1 ${50000 + i} typ host")
            )
        }
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) {
        val text = sdp.description ?: return observer.onSetFailure("empty session description")
        remoteDescription = sdp
        observer.onSetSuccess()
        // Each "m=<kind>" line is followed by "a=msid:- <track id>".
        text.lines().windowed(2).filter { it[0].startsWith("m=") }.forEach { (m, msid) ->
            val id = msid.substringAfter("a=msid:- ")
            val track = if (m.startsWith("m=video")) VideoTrack(id) else AudioTrack(id)
            remoteTracks += track
            this.observer.onAddTrack(RtpReceiver(track), arrayOf(MediaStream()))
        }
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean = remoteCandidates.add(candidate)

    /** Closes the connection and frees the remote tracks; the tracks added stay the caller's to free. */
    fun dispose() {
        tracks.clear()
        remoteCandidates.clear()
        remoteTracks.forEach { it.dispose() }
        remoteTracks.clear()
    }

    private fun describeTracks() = buildString {
        append("v=0\r\no=- ${System.identityHashCode(this@PeerConnection)} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        tracks.forEach { append("m=${it.kind()} 9 UDP/TLS/RTP/SAVPF 96\r\na=msid:- ${it.id()}\r\n") }
    }
}

class SessionDescription(@JvmField val type: Type, @JvmField val description: String?) {
    enum class Type { OFFER, ANSWER }
}

class IceCandidate(@JvmField val sdpMid: String?, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)

    @JvmField val mandatory = mutableListOf<KeyValuePair>()
}

class RtpReceiver internal constructor(private val track: MediaStreamTrack?) {
    fun track() = track
}

class MediaStream internal constructor()

class DataChannel private constructor()
