/*
 * Writes the all-day switch's new value into the shared all-day state.
 */
package com.nordetro.stodcloud.ui.calendar

import androidx.compose.runtime.MutableState

internal class OnAllDayChange(private val allDay: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        allDay.value = it
    }
}
