/*
 * Sets the shared dashboard section state to whichever Section the caller passes in.
 */
package com.nordetro.stodcloud

import androidx.compose.runtime.MutableState
import com.nordetro.stodcloud.ui.dashboard.Section

private class SelectSectionAction(
        private val section: MutableState<Section?>,
) : (Section) -> Unit {
    override fun invoke(selected: Section) {
        section.value = selected
    }
}
