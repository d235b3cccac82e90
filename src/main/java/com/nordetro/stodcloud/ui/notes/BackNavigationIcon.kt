/*
 * Wraps a back callback as a composable icon button that shows the back icon and calls onBack on
 * each tap.
 */
package com.nordetro.stodcloud.ui.notes

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Suppress("FunctionName")
internal class BackNavigationIcon(
    private val onBack: () -> Unit,
) {
    @Suppress("FunctionName")
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBack) { BackIcon() }
    }
}
