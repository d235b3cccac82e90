/*
 * Dismisses the shown message by resetting the shared message state to null.
 */
package com.nordetro.stodcloud.ui.photos

import androidx.compose.runtime.MutableState

class MessageClearHandler(private val message: MutableState<String?>)
{
    operator fun invoke() {
        message.value = null
    }
}
