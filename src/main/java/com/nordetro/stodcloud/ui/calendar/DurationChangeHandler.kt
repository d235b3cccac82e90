/*
 * Writes the chosen meeting length in minutes into shared state, with no validation.
 */
package com.nordetro.stodcloud.ui.calendar

import androidx.compose.runtime.MutableState

class DurationChangeHandler(private val durationState: MutableState<Int>) : (Int) -> Unit {
    override fun invoke(minutes: Int) {
        durationState.value = minutes
    }
}
