/*
 * Draws a full-screen call overlay over a near-black backdrop from a CallUiState and hands every
 * button press back through the supplied lambdas without changing any state itself. Video tracks
 * arrive separately from the state: the composable installs callbacks on the CallController that
 * store the remote and local VideoTrack in Compose state, and each change recomposes and rebuilds
 * the matching SurfaceViewRenderer. Incoming ringing shows reject and accept buttons. Outgoing
 * ringing and active calls show a header, then either a video area or a mic icon, then a control
 * row. Every renderer is initialised with the shared WebRtcEngine.eglBase context.
 */
package com.nordetro.stodcloud.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

@Composable
fun CallOverlay(
  state: CallUiState,
  controller: CallController,
  onAccept: () -> Unit,
  onReject: () -> Unit,
  onEnd: () -> Unit,
  onToggleMic: () -> Unit,
  onToggleCamera: () -> Unit,
  onToggleSpeaker: () -> Unit
) {
  // Returning before any remember or effect means that when the phase goes back to IDLE, the
  // stored tracks are forgotten and the effect below is disposed, which clears the controller
  // callbacks.
  if (state.phase == CallPhase.IDLE) return

  // Video track references updated by controller callbacks
  var remoteTrack by remember { mutableStateOf<VideoTrack?>(null) }
  // A null track still creates a renderer view, but no sink is attached to it, so it shows
  // nothing.
  var localTrack by remember { mutableStateOf<VideoTrack?>(null) }

  // The effect is keyed on the controller, so passing a different controller instance clears the
  // callbacks on the old one before installing them on the new one.
  DisposableEffect(controller) {
    controller.onRemoteVideoTrack = { remoteTrack = it }
    controller.onLocalVideoTrack = { localTrack = it }
    // Clearing both callbacks stops the controller from writing into state that belongs to a
    // composable that has left composition.
    onDispose {
      controller.onRemoteVideoTrack = null
      controller.onLocalVideoTrack = null
    }
  }

  Box(
    modifier = Modifier
      .fillMaxSize()
      .background(Color.Black.copy(alpha = 0.92f))
  ) {
    // Any phase other than the three handled below falls to the empty else branch and shows only
    // the black backdrop.
    when (state.phase) {
      CallPhase.INCOMING_RINGING -> {
        Column(
          modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
          horizontalAlignment = Alignment.CenterHorizontally,
          verticalArrangement = Arrangement.Center
        ) {
          Text(text = state.otherName, color = Color.White, style = MaterialTheme.typography.headlineSmall)
          Spacer(modifier = Modifier.height(8.dp))
          // The callType string is inserted as-is, so "video" reads "Incoming video call…".
          Text(text = "Incoming ${state.callType} call…", color = Color.LightGray)
          Spacer(modifier = Modifier.height(32.dp))
          Row {
            Button(
              onClick = onReject,
              modifier = Modifier.padding(horizontal = 12.dp),
              colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE74C3C))
            ) { Icon(Icons.Filled.CallEnd, contentDescription = null); Spacer(modifier = Modifier.width(6.dp)); Text("Reject") }
            Button(
              onClick = onAccept,
              modifier = Modifier.padding(horizontal = 12.dp),
              colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2ECC71))
            ) { Icon(Icons.Filled.Call, contentDescription = null); Spacer(modifier = Modifier.width(6.dp)); Text("Accept") }
          }
        }
      }
      // Both phases share one layout, and only the header text differs between them.
      CallPhase.OUTGOING_RINGING, CallPhase.ACTIVE -> {
        Column(
          modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
        ) {
          // Header with other party name
          Text(
            text = if (state.phase == CallPhase.OUTGOING_RINGING) "Calling ${state.otherName}…" else state.otherName,
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(bottom = 8.dp)
          )

          // Video area
          if (state.callType == "video") {
            // Only a callType exactly equal to "video" gets this branch; any other value gets the
            // audio layout. weight(1f) gives this area all the height left after the header and
            // the control row.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
              // Remote full-screen. Each track gets its own view: the view of a track that ends or is
              // replaced stops drawing it and frees its surface.
              key(remoteTrack) {
                // The track is captured at composition so that update and onRelease act on the
                // same track the view was keyed on, even after the state has moved on to a new
                // one.
                val track = remoteTrack
                // factory runs once per key value, and onRelease runs when the key changes or the
                // view leaves composition, so each renderer is created and released exactly once
                // per track.
                AndroidView(
                  modifier = Modifier.fillMaxSize(),
                  factory = { ctx ->
                    SurfaceViewRenderer(ctx).apply {
                      // The renderer must be initialised with the shared EGL context before it can
                      // draw frames; no renderer events listener is passed.
                      init(WebRtcEngine.eglBase.eglBaseContext, null)
                      setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                      // The remote picture is shown unmirrored, as the other party sends it.
                      setMirror(false)
                    }
                  },
                  update = { renderer ->
                    track?.addSink(renderer)
                  },
                  onRelease = { renderer ->
                    track?.removeSink(renderer)
                    renderer.release()
                  }
                )
              }

              // Local PiP bottom-right, one view per track as above
              key(localTrack) {
                val track = localTrack
                // Padding is applied inside the 120×160 dp size, so the visible preview is 96×136
                // dp.
                AndroidView(
                  modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .width(120.dp)
                    .height(160.dp)
                    .padding(12.dp),
                  factory = { ctx ->
                    SurfaceViewRenderer(ctx).apply {
                      init(WebRtcEngine.eglBase.eglBaseContext, null)
                      setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                      // The local preview is mirrored so that it reads like a selfie view.
                      setMirror(true)
                      // This places the preview's surface above the full-screen remote
                      // SurfaceView; without it, the two overlapping surfaces have no defined
                      // stacking order.
                      setZOrderMediaOverlay(true)
                    }
                  },
                  update = { renderer ->
                    track?.addSink(renderer)
                  },
                  onRelease = { renderer ->
                    track?.removeSink(renderer)
                    renderer.release()
                  }
                )
              }
            }
          } else {
            // The audio layout fills the same weighted space, so the control row stays in the same
            // position for both call types.
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
              // This icon is static and does not reflect micEnabled; the mic button below shows
              // the actual mute state.
              Icon(Icons.Filled.Mic, contentDescription = null, tint = Color.White, modifier = Modifier.size(96.dp))
            }
          }

          // Controls
          Row(
            modifier = Modifier
              .fillMaxWidth()
              .padding(vertical = 20.dp),
            horizontalArrangement = Arrangement.Center
          ) {
            // Mic
            FilledIconButton(
              onClick = onToggleMic,
              modifier = Modifier.padding(horizontal = 12.dp),
            ) { Icon(if (state.micEnabled) Icons.Filled.Mic else Icons.Filled.MicOff, contentDescription = "Toggle mic") }

            // Speaker
            FilledIconButton(
              onClick = onToggleSpeaker,
              modifier = Modifier.padding(horizontal = 12.dp),
            ) { Icon(if (state.speakerphoneOn) Icons.Filled.VolumeUp else Icons.Filled.VolumeOff, contentDescription = "Toggle speaker") }

            // Camera (video only)
            if (state.callType == "video") {
              // The camera toggle appears only for video calls, so an audio call's row holds three
              // buttons: mic, speaker and end.
              FilledIconButton(
                onClick = onToggleCamera,
                modifier = Modifier.padding(horizontal = 12.dp),
              ) { Icon(if (state.cameraEnabled) Icons.Filled.Videocam else Icons.Filled.VideocamOff, contentDescription = "Toggle camera") }
            }

            // End button
            FilledIconButton(
              onClick = onEnd,
              modifier = Modifier.padding(horizontal = 12.dp),
              colors = IconButtonDefaults.filledIconButtonColors(containerColor = Color(0xFFE74C3C))
            ) { Icon(Icons.Filled.CallEnd, contentDescription = "End call") }
          }
        }
      }
      else -> {}
    }
  }
}
