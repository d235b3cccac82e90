/*
 * Runs one WebRTC voice or video call between this device and another chat user, publishing
 * progress as a StateFlow of CallUiState and sending every signalling message through the
 * sendSignal callback. An outgoing call runs startCall and then handleAnswer when the answer
 * arrives; an incoming one runs handleInvite and then accept or reject. Both paths set up audio
 * routing, fetch ICE servers, and build the peer connection and local tracks before SDP is
 * exchanged. ICE candidates that arrive before a remote description are queued in pendingIce and
 * applied once it is set. reject, end and remoteEnded all call cleanup, which frees the WebRTC
 * objects, restores the saved audio settings and resets the state.
 */
package com.nordetro.stodcloud.chat

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import com.nordetro.stodcloud.network.StodApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.webrtc.AudioSource
import org.webrtc.Camera2Enumerator
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.AudioTrack
import org.webrtc.VideoTrack

// ── Controller ────────────────────────────────────────────────────────────

class CallController(private val context: Context) {

    /**
     * This is the only state the UI observes. Each action replaces it or copies it with changes,
     * and cleanup resets it to a default CallUiState.
     */
    private val _state = MutableStateFlow(CallUiState())
    val state: StateFlow<CallUiState> = _state

    /** Called whenever the controller needs to send an outbound signalling message. */
    var sendSignal: ((Map<String, Any?>) -> Unit)? = null

    /**
     * Called from setupLocalTracks only when a video call found a camera and started capturing.
     */
    var onLocalVideoTrack: ((VideoTrack) -> Unit)? = null
    /**
     * Called from the observer's onAddTrack for each incoming video track; incoming audio tracks
     * are not passed on.
     */
    var onRemoteVideoTrack: ((VideoTrack) -> Unit)? = null

    /**
     * Set by startCall or handleInvite and used as the address of every outgoing message,
     * including ICE candidates. cleanup does not reset them, so they keep the last call's ids.
     */
    private var channelId = 0
    private var otherId   = 0
    private val audioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Saved by startAudioRouting and restored by stopAudioRouting, so the device returns to its
     * mode and speaker setting from before the call.
     */
    private var previousAudioMode = AudioManager.MODE_NORMAL
    private var previousSpeakerphoneOn = false
    private var audioFocusRequest: AudioFocusRequest? = null
    private var pc: PeerConnection? = null
    private var localAudioTrack: AudioTrack? = null
    private var localVideoTrack: VideoTrack? = null
    private var audioSource: AudioSource? = null
    private var videoSource: VideoSource? = null
    private var videoCapturer: VideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    /**
     * Holds candidates received while there is no peer connection or no remote description. accept
     * and handleAnswer flush it, and cleanup empties it.
     */
    private val pendingIce = mutableListOf<IceCandidateData>()
    /**
     * Holds the offer SDP from the invite until accept applies it as the remote description.
     */
    private var pendingOfferSdp: String? = null

    private val eglContext get() = WebRtcEngine.eglBase.eglBaseContext

    /**
     * Pair each call with stopAudioRouting. This method saves the current mode and speaker first,
     * so a second call without a stop would save the in-call values as the ones to restore.
     */
    private fun startAudioRouting(speakerphoneOn: Boolean) {
        previousAudioMode = audioManager.mode
        previousSpeakerphoneOn = audioManager.isSpeakerphoneOn
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .build()
        // The request object is kept so that stopAudioRouting abandons this same focus request.
        audioManager.requestAudioFocus(focusRequest)
        audioFocusRequest = focusRequest
        audioManager.isSpeakerphoneOn = speakerphoneOn
    }

    private fun stopAudioRouting() {
        // Focus is abandoned only if it was requested. The speaker setting is restored before the
        // mode.
        audioFocusRequest?.let(audioManager::abandonAudioFocusRequest)
        audioFocusRequest = null
        audioManager.isSpeakerphoneOn = previousSpeakerphoneOn
        audioManager.mode = previousAudioMode
    }

    // ── Outgoing call ────────────────────────────────────────────────────

    suspend fun startCall(
        chatApi: StodApi,
        channelId: Int,
        otherId: Int,
        otherName: String,
        callType: String,
    ) {
        // The ids are stored before the peer connection exists, so ICE candidates gathered during
        // setup are already addressed.
        this.channelId = channelId
        this.otherId = otherId
        _state.value = CallUiState(
            phase = CallPhase.OUTGOING_RINGING,
            otherName = otherName,
            callType = callType,
            speakerphoneOn = callType == "video",
        )
        // Video calls start on the speaker and voice calls on the earpiece. The UI state and the
        // audio routing use the same rule.
        startAudioRouting(speakerphoneOn = callType == "video")

        val iceServers = fetchIceServers(chatApi)
        pc = createPeerConnection(iceServers)
        // Tracks are added before createOffer so the offer includes audio and, when available,
        // video.
        setupLocalTracks(callType == "video")

        val offer = pc!!.createOfferSuspend(offerAnswerConstraints(callType))
        pc!!.setLocalDescriptionSuspend(offer)

        // If sendSignal is null, the invite is not sent, but the local state stays
        // OUTGOING_RINGING.
        sendSignal?.invoke(
            mapOf(
                "type" to "call_invite",
                "channel_id" to channelId,
                "to_chat_user_id" to otherId,
                "call_type" to callType,
                "sdp" to mapOf("type" to "offer", "sdp" to offer.description),
            )
        )
    }

    // ── Incoming call ────────────────────────────────────────────────────

    fun handleInvite(
        channelId: Int,
        fromId: Int,
        fromName: String,
        callType: String,
        offerSdp: String,
    ) {
        // Any phase other than IDLE means busy. The invite is rejected back to its sender, and the
        // current call's ids and state are left untouched.
        if (_state.value.phase != CallPhase.IDLE) {
            sendSignal?.invoke(
                mapOf("type" to "call_reject", "channel_id" to channelId, "to_chat_user_id" to fromId)
            )
            return
        }
        this.channelId = channelId
        this.otherId = fromId
        this.pendingOfferSdp = offerSdp
        _state.value = CallUiState(
            phase = CallPhase.INCOMING_RINGING,
            otherName = fromName,
            callType = callType,
        )
        // Sends the STOP_RINGING action to IncomingCallService through startService once the
        // invite is recorded.
        stopIncomingCallService()
    }

    private fun stopIncomingCallService() {
        val stop = Intent(context, IncomingCallService::class.java).apply {
            action = "com.nordetro.stodcloud.action.STOP_RINGING"
        }
        context.startService(stop)
    }

    /**
     * Depends on handleInvite having stored callType and pendingOfferSdp. Local tracks are added
     * before the answer is created so the answer includes them.
     */
    suspend fun accept(chatApi: StodApi) {
        val callType = _state.value.callType
        _state.value = _state.value.copy(speakerphoneOn = callType == "video")
        startAudioRouting(speakerphoneOn = callType == "video")
        val iceServers = fetchIceServers(chatApi)
        pc = createPeerConnection(iceServers)
        setupLocalTracks(callType == "video")

        val offer = SessionDescription(SessionDescription.Type.OFFER, pendingOfferSdp)
        pc!!.setRemoteDescriptionSuspend(offer)
        // Candidates queued while ringing can only be added now that the remote description is
        // set.
        flushPendingIce()

        val answer = pc!!.createAnswerSuspend(offerAnswerConstraints(callType))
        pc!!.setLocalDescriptionSuspend(answer)

        sendSignal?.invoke(
            mapOf(
                "type" to "call_answer",
                "channel_id" to channelId,
                "to_chat_user_id" to otherId,
                "sdp" to mapOf("type" to "answer", "sdp" to answer.description),
            )
        )
        // The callee moves to ACTIVE as soon as the answer is sent, without waiting for ICE to
        // connect.
        _state.value = _state.value.copy(phase = CallPhase.ACTIVE)
    }

    // ── Remote signals ───────────────────────────────────────────────────

    suspend fun handleAnswer(sdp: String) {
        // Ignored when there is no peer connection, for example after cleanup.
        val p = pc ?: return
        val answer = SessionDescription(SessionDescription.Type.ANSWER, sdp)
        p.setRemoteDescriptionSuspend(answer)
        flushPendingIce()
        _state.value = _state.value.copy(phase = CallPhase.ACTIVE)
    }

    /**
     * Example: a candidate that arrives while an invite is still ringing has no pc yet, so it is
     * queued and then added by accept after the offer is applied.
     */
    fun handleIceCandidate(candidate: IceCandidateData) {
        val p = pc
        if (p != null && p.remoteDescription != null) {
            p.addIceCandidate(IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.candidate))
        } else {
            // Queued until the remote description is set.
            pendingIce.add(candidate)
        }
    }

    /**
     * The queue is cleared after the loop so no candidate is applied twice.
     */
    private fun flushPendingIce() {
        val p = pc ?: return
        pendingIce.forEach { c ->
            p.addIceCandidate(IceCandidate(c.sdpMid, c.sdpMLineIndex, c.candidate))
        }
        pendingIce.clear()
    }

    // ── Actions ──────────────────────────────────────────────────────────

    fun reject() {
        // Addresses the reject to the ids stored by handleInvite.
        sendSignal?.invoke(
            mapOf("type" to "call_reject", "channel_id" to channelId, "to_chat_user_id" to otherId)
        )
        cleanup()
    }

    fun end() {
        sendSignal?.invoke(
            mapOf("type" to "call_end", "channel_id" to channelId, "to_chat_user_id" to otherId)
        )
        cleanup()
    }

    /**
     * Sends no signal because the other side already ended the call.
     */
    fun remoteEnded() = cleanup()

    fun toggleMic() {
        val track = localAudioTrack ?: return
        // Does nothing when there is no such track, such as the camera on a voice call. The state
        // copies the track's flag after the toggle.
        track.setEnabled(!track.enabled())
        _state.value = _state.value.copy(micEnabled = track.enabled())
    }

    fun toggleCamera() {
        val track = localVideoTrack ?: return
        track.setEnabled(!track.enabled())
        _state.value = _state.value.copy(cameraEnabled = track.enabled())
    }

    fun toggleSpeaker() {
        // Reads the AudioManager's actual setting rather than the state, so the toggle stays
        // correct even if the speaker changed elsewhere.
        val nextSpeaker = !audioManager.isSpeakerphoneOn
        audioManager.isSpeakerphoneOn = nextSpeaker
        _state.value = _state.value.copy(speakerphoneOn = nextSpeaker)
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    private fun cleanup() {
        // Errors from stopCapture are swallowed so the rest of the teardown still runs. Capture
        // stops before the helper and the video source are disposed.
        try { videoCapturer?.stopCapture() } catch (e: Exception) { }
        videoCapturer?.dispose()
        videoCapturer = null
        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = null
        // Disposing the connection closes it and frees the remote tracks; the local tracks and their
        // sources are freed here.
        pc?.dispose()
        pc = null
        localAudioTrack?.dispose()
        localAudioTrack = null
        localVideoTrack?.dispose()
        localVideoTrack = null
        audioSource?.dispose()
        audioSource = null
        videoSource?.dispose()
        videoSource = null
        pendingIce.clear()
        pendingOfferSdp = null
        // Audio routing is restored before the state reset, so observers see the reset only after
        // the device audio is back to its saved settings.
        stopAudioRouting()
        _state.value = CallUiState()
    }

    /**
     * Audio is always offered for receive. Video is offered only when callType is "video"; any
     * other value, or null, gives "false".
     */
    private fun offerAnswerConstraints(callType: String?): MediaConstraints =
        MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(
                MediaConstraints.KeyValuePair(
                    "OfferToReceiveVideo",
                    (callType == "video").toString()
                )
            )
        }

    private fun createPeerConnection(iceServers: List<PeerConnection.IceServer>): PeerConnection {
        val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
            // Uses Unified Plan SDP semantics, which fit the per-track addTrack and onAddTrack
            // used here.
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        // The !! throws if the factory returns null, and startCall and accept then fail before any
        // SDP is sent.
        return WebRtcEngine.factory.createPeerConnection(rtcConfig, object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) {
                // Each locally gathered candidate is forwarded immediately, under the field names
                // sdpMid and sdpMLineIndex.
                sendSignal?.invoke(
                    mapOf(
                        "type" to "ice_candidate",
                        "channel_id" to channelId,
                        "to_chat_user_id" to otherId,
                        "candidate" to mapOf(
                            "candidate" to candidate.sdp,
                            "sdpMid" to candidate.sdpMid,
                            "sdpMLineIndex" to candidate.sdpMLineIndex,
                        ),
                    )
                )
            }
            override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
                val track = receiver?.track()
                if (track is VideoTrack) onRemoteVideoTrack?.invoke(track)
            }
            // The remaining callbacks do nothing, so changes in ICE or signalling state are not
            // reflected in the state.
            override fun onAddStream(stream: MediaStream) {}
            override fun onSignalingChange(newState: PeerConnection.SignalingState) {}
            override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {}
            override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {}
            override fun onRemoveStream(stream: MediaStream) {}
            override fun onDataChannel(channel: DataChannel) {}
            override fun onRenegotiationNeeded() {}
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        })!!
    }

    private fun setupLocalTracks(withVideo: Boolean) {
        // An audio source and track are created for every call, including video calls.
        val audioSource = WebRtcEngine.factory.createAudioSource(MediaConstraints())
        this.audioSource = audioSource
        val audioTrack = WebRtcEngine.factory.createAudioTrack("audio0", audioSource)
        localAudioTrack = audioTrack
        pc?.addTrack(audioTrack)

        if (withVideo) {
            val enumerator = Camera2Enumerator(context)
            // Prefer the front camera, otherwise take the first available one.
            val camName = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
                ?: enumerator.deviceNames.firstOrNull() ?: return
            val capturer = enumerator.createCapturer(camName, null)
            videoCapturer = capturer
            // The helper's thread receives camera frames using the shared EGL context from
            // WebRtcEngine.
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglContext)
            val videoSource = WebRtcEngine.factory.createVideoSource(false)
            this.videoSource = videoSource
            capturer.initialize(surfaceTextureHelper, context, videoSource.capturerObserver)
            // Requests 1280 by 720 capture at 30 frames per second.
            capturer.startCapture(1280, 720, 30)
            val videoTrack = WebRtcEngine.factory.createVideoTrack("video0", videoSource)
            localVideoTrack = videoTrack
            pc?.addTrack(videoTrack)
            onLocalVideoTrack?.invoke(videoTrack)
        }
    }

    /**
     * A null username or credential becomes an empty string. One STUN server and TURN over UDP and
     * TCP are returned, and both TURN entries use the same credentials.
     */
    private suspend fun fetchIceServers(chatApi: StodApi): List<PeerConnection.IceServer> {
        val creds = chatApi.chatTurnCredentials()
        val user = creds.username ?: ""
        val pass = creds.credential ?: ""
        return listOf(
            PeerConnection.IceServer.builder("stun:media.example:3478").createIceServer(),
            PeerConnection.IceServer.builder("turn:media.example:3478?transport=udp")
                .setUsername(user).setPassword(pass).createIceServer(),
            PeerConnection.IceServer.builder("turn:media.example:3478?transport=tcp")
                .setUsername(user).setPassword(pass).createIceServer(),
        )
    }
}
