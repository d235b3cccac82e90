/*
 * Writes the maximum advance period, in days, into shared state as given.
 */
package com.nordetro.stodcloud.ui.calendar

import androidx.compose.runtime.MutableState

class MaxAdvanceChangeHandler(private val maxAdvanceState: MutableState<Int>) : (Int) -> Unit {
    override fun invoke(days: Int) {
        maxAdvanceState.value = days
    }
}
