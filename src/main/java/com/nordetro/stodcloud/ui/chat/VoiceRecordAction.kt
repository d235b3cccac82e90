/*
 * Toggles voice recording on each tap. While isRecording is true, a tap passes the recorder, start
 * time and file state to stopRecordingAndSend along with the send callback. Otherwise the tap
 * checks the RECORD_AUDIO permission. With the permission granted, it calls startRecording with
 * the same state holders; without it, it asks for the permission instead.
 */
package com.nordetro.stodcloud.ui.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import java.io.File

internal class VoiceRecordAction(
    private val context: Context,
    private val micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val isRecording: MutableState<Boolean>,
    private val recorder: MutableState<MediaRecorder?>,
    private val recordStartTime: MutableState<Long>,
    private val recordingFile: MutableState<File?>,
    private val onSendVoiceMessage: (File, Int) -> Unit
) {
    operator fun invoke() {
        if (isRecording.value) {
            stopRecordingAndSend(
                recorder = recorder,
                isRecording = isRecording,
                startTime = recordStartTime,
                recordingFile = recordingFile,
                onSendVoiceMessage = onSendVoiceMessage
            )
            // Returning here keeps a stop tap from falling through into the permission check and a
            // new recording.
            return
        }

        val hasPermission = ContextCompat.checkSelfPermission(
            context, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        if (hasPermission) {
            startRecording(
                context = context,
                recorder = recorder,
                recordingFile = recordingFile,
                startTime = recordStartTime,
                isRecording = isRecording
            )
        } else {
            // This tap only requests the permission, so recording does not start on it.
            micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
}
