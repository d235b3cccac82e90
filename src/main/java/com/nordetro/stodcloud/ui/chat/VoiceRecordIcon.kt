/*
 * Picks the record button's icon from isRecording. While recording, it shows a stop icon tinted
 * with the theme's error colour. Otherwise it shows a mic icon in the current content colour.
 * Because isRecording.value is read during composition, the icon recomposes whenever that state
 * changes.
 */
package com.nordetro.stodcloud.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class VoiceRecordIcon(
    private val isRecording: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        val isActive = isRecording.value
        Icon(
            imageVector = if (isActive) Icons.Filled.Stop else Icons.Filled.Mic,
            contentDescription = if (isActive) "Stop recording" else "Record voice message",
            tint = if (isActive) {
                MaterialTheme.colorScheme.error
            } else {
                LocalContentColor.current
            }
        )
    }
}
