/*
 * Stores the chosen reminder offset in minutes; null is passed through unchanged.
 */
package com.nordetro.stodcloud.ui.calendar

import androidx.compose.runtime.MutableState

internal class OnReminderMinutesChange(private val reminderMinutes: MutableState<Int?>) : (Int?) -> Unit {
    override fun invoke(it: Int?) {
        reminderMinutes.value = it
    }
}
