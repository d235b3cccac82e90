/*
 * Back-arrow icon button whose tap simply calls the onBack callback given at construction, so the
 * owner decides what going back means.
 */
package com.nordetro.stodcloud.ui.drive

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class DriveBackButton(
    private val onBack: () -> Unit
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = onBack,
            content = { Icon(Icons.Filled.ArrowBack, contentDescription = "Back") }
        )
    }
}
