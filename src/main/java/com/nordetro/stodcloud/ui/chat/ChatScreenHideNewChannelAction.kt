/*
 * Callback that, when invoked, passes the shared new-channel visibility state and false to
 * setShowNewChannel.
 */
package com.nordetro.stodcloud.ui.chat

import androidx.compose.runtime.MutableState

internal class ChatScreenHideNewChannelAction(
    private val showNewChannel: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setShowNewChannel(showNewChannel, false)
    }
}
