/*
 * Writes the minimum notice period, in hours, into shared state as given.
 */
package com.nordetro.stodcloud.ui.calendar

import androidx.compose.runtime.MutableState

class MinNoticeChangeHandler(private val minNoticeState: MutableState<Int>) : (Int) -> Unit {
    override fun invoke(hours: Int) {
        minNoticeState.value = hours
    }
}
