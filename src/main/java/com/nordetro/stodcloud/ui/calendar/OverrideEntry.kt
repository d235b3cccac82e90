package com.nordetro.stodcloud.ui.calendar

import java.time.LocalDate
import java.time.LocalTime

/**
 * The change handlers swap in copies of entries rather than mutating these var fields.
 */
data class OverrideEntry(
    var date: LocalDate,
    var isBlocked: Boolean,
    var start: LocalTime,
    var end: LocalTime
)
