package com.nordetro.stodcloud.ui.drive

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Shows an icon button whose click only runs onBack.
 */
private class DriveBackButton(
    private val onBack: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(
            onClick = onBack,
            content = `ComposableSingletons$DriveScreenKt`.`lambda-2`
        )
    }
}
