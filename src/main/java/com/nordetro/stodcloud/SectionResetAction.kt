/*
 * On each invoke, passes its section state and null to clearSection, exactly as SectionClearAction
 * does.
 */
package com.nordetro.stodcloud

import androidx.compose.runtime.MutableState
import com.nordetro.stodcloud.ui.dashboard.Section

internal class SectionResetAction(
    private val sectionState: MutableState<Section?>,
) : () -> Unit {
    override fun invoke() = clearSection(sectionState, null)
}
