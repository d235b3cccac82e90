/*
 * Holds a mutable daily time range that can be switched on or off.
 */
package com.nordetro.stodcloud.ui.calendar

import java.time.LocalTime

data class DayWindow(
    var enabled: Boolean,
    var start: LocalTime,
    var end: LocalTime
)
