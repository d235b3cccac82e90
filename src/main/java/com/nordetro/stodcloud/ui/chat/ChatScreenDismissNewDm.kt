package com.nordetro.stodcloud.ui.chat

// Clears the showNewDm flag.
internal class ChatScreenDismissNewDm(
    private val showNewDmDelegate: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Any composable reading showNewDmDelegate recomposes after this write.
        showNewDmDelegate.value = false
    }
}
