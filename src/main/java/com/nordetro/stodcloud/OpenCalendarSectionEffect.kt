/*
 * Opens the calendar section on the dashboard when run with a positive request value.
 */
package com.nordetro.stodcloud

import androidx.compose.runtime.MutableState
import com.nordetro.stodcloud.ui.dashboard.Section
import kotlinx.coroutines.CoroutineScope

private class OpenCalendarSectionEffect(
        private val openCalendarRequest: Int,
        private val section: MutableState<Section?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // A zero or negative value leaves the section unchanged.
        if (openCalendarRequest > 0) section.value = Section.CALENDAR
    }
}
