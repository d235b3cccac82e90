package com.nordetro.stodcloud.ui.chat

import androidx.activity.compose.ManagedActivityResultLauncher
import android.net.Uri

internal class OpenFilePickerAction(
    private val launcher: ManagedActivityResultLauncher<String, Uri?>
) {
    operator fun invoke() {
        launcher.launch("*/*")
    }
}
