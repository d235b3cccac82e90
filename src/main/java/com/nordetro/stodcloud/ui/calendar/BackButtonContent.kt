/*
 * Wraps a back-navigation icon button in a composable object, so callers pass an instance instead
 * of a lambda; a click runs the supplied callback.
 */
package com.nordetro.stodcloud.ui.calendar

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

class BackButtonContent(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        // Accessibility services read the "Back" description aloud.
        IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Back") }
    }
}
