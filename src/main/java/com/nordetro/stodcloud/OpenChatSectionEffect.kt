/*
 * Opens the chat section on the dashboard when run with a positive request value.
 */
package com.nordetro.stodcloud

import androidx.compose.runtime.MutableState
import com.nordetro.stodcloud.ui.dashboard.Section
import kotlinx.coroutines.CoroutineScope

private class OpenChatSectionEffect(
        private val openChatRequest: Int,
        private val section: MutableState<Section?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // A zero or negative value leaves the section unchanged.
        if (openChatRequest > 0) section.value = Section.CHAT
    }
}
