/*
 * Writes the chosen buffer minutes into shared state as given, without a range check.
 */
package com.nordetro.stodcloud.ui.calendar

import androidx.compose.runtime.MutableState

class BufferChangeHandler(private val bufferState: MutableState<Int>) : (Int) -> Unit {
    override fun invoke(minutes: Int) {
        bufferState.value = minutes
    }
}
