package com.nordetro.stodcloud

import androidx.compose.runtime.MutableState
import com.nordetro.stodcloud.ui.dashboard.Section

/**
 * Clears the section selection by setting it to null, leaving no section selected.
 */
private class ClearSectionAction(
        private val section: MutableState<Section?>,
) : () -> Unit {
    override fun invoke() {
        section.value = null
    }
}
