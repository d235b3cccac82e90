/*
 * Resets the shared staffInChat Compose state to false when called as a no-argument function.
 */
package com.nordetro.stodcloud

import androidx.compose.runtime.MutableState

private class ClearStaffInChatAction(
        private val staffInChat: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        staffInChat.value = false
    }
}
