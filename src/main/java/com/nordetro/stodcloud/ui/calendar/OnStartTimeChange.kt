/*
 * Stores the picked start time; unlike the start date, it never adjusts the end.
 */
package com.nordetro.stodcloud.ui.calendar

import androidx.compose.runtime.MutableState
import java.time.LocalTime

internal class OnStartTimeChange(private val startTime: MutableState<LocalTime>) : (LocalTime) -> Unit {
    override fun invoke(it: LocalTime) {
        startTime.value = it
    }
}
