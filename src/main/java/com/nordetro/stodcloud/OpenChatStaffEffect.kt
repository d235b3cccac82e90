/*
 * Sets staffInChat true when run with a positive request value; zero or negative leaves it
 * unchanged.
 */
package com.nordetro.stodcloud

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class OpenChatStaffEffect(
        private val openChatRequest: Int,
        private val staffInChat: MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        if (openChatRequest > 0) staffInChat.value = true
    }
}
