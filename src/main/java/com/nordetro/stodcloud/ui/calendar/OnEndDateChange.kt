/*
 * Stores the picked end date, with no check against the start date.
 */
package com.nordetro.stodcloud.ui.calendar

import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal class OnEndDateChange(private val endDate: MutableState<LocalDate>) : (LocalDate) -> Unit {
    override fun invoke(it: LocalDate) {
        endDate.value = it
    }
}
