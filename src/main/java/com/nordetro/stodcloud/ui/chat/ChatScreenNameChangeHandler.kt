/*
 * Text-change callback that forwards each new string, with the shared name state, to setName.
 */
package com.nordetro.stodcloud.ui.chat

import androidx.compose.runtime.MutableState

internal class ChatScreenNameChangeHandler(
    private val name: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setName(name, it)
    }
}
