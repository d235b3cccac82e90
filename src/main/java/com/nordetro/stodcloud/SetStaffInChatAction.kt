/*
 * Sets the shared staffInChat Compose state to true when called.
 */
package com.nordetro.stodcloud

import androidx.compose.runtime.MutableState

private class SetStaffInChatAction(
        private val staffInChat: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        staffInChat.value = true
    }
}
