/*
 * Callable holding a section state; each invoke passes that state and null to clearSection.
 */
package com.nordetro.stodcloud

import androidx.compose.runtime.MutableState
import com.nordetro.stodcloud.ui.dashboard.Section

/** Clears the selected dashboard section. */
internal class SectionClearAction(
    private val sectionState: MutableState<Section?>,
) : () -> Unit {
    override fun invoke() = clearSection(sectionState, null)
}
