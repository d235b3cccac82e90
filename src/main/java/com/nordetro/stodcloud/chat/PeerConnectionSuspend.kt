package com.nordetro.stodcloud.chat

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

// Suspending forms of the PeerConnection offer/answer calls; a failure is thrown as an exception.

private fun <T> Continuation<T>.sdpObserver(result: (SessionDescription?) -> T) = object : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription) = resume(result(sdp))
    override fun onSetSuccess() = resume(result(null))
    override fun onCreateFailure(error: String) = resumeWithException(IllegalStateException(error))
    override fun onSetFailure(error: String) = resumeWithException(IllegalStateException(error))
}

suspend fun PeerConnection.createOfferSuspend(constraints: MediaConstraints): SessionDescription =
    suspendCoroutine { createOffer(it.sdpObserver { sdp -> sdp!! }, constraints) }

suspend fun PeerConnection.createAnswerSuspend(constraints: MediaConstraints): SessionDescription =
    suspendCoroutine { createAnswer(it.sdpObserver { sdp -> sdp!! }, constraints) }

suspend fun PeerConnection.setLocalDescriptionSuspend(sdp: SessionDescription): Unit =
    suspendCoroutine { setLocalDescription(it.sdpObserver {}, sdp) }

suspend fun PeerConnection.setRemoteDescriptionSuspend(sdp: SessionDescription): Unit =
    suspendCoroutine { setRemoteDescription(it.sdpObserver {}, sdp) }
