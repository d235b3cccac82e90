/*
 * Stores the picked end time, with no check against the start time.
 */
package com.nordetro.stodcloud.ui.calendar

import androidx.compose.runtime.MutableState
import java.time.LocalTime

internal class OnEndTimeChange(private val endTime: MutableState<LocalTime>) : (LocalTime) -> Unit {
    override fun invoke(it: LocalTime) {
        endTime.value = it
    }
}
