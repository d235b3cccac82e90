/*
 * Sets the shared showNewDm state to false. Calling it again leaves it false.
 */
package com.nordetro.stodcloud.ui.chat

import androidx.compose.runtime.MutableState

// Clears the showNewDm flag.
internal class ChatScreenDismissNewDm(
    private val showNewDmDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showNewDmDelegate.value = false
    }
}
