/*
 * Stores a new start date and keeps the end date from falling before it.
 */
package com.nordetro.stodcloud.ui.calendar

import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal class OnStartDateChange(
    private val startDate: MutableState<LocalDate>,
    private val endDate: MutableState<LocalDate>,
) : (LocalDate) -> Unit {
    override fun invoke(it: LocalDate) {
        startDate.value = it
        // For example, moving the start to the 12th while the end is the 10th sets the end to the
        // 12th; times are not compared.
        if (endDate.value.isBefore(startDate.value)) endDate.value = startDate.value
    }
}
