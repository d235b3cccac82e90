/*
 * Defines the four calendar views, each with a display label string.
 */
package com.nordetro.stodcloud.ui.calendar

enum class CalendarViewMode(val label: String) {
    AGENDA("Agenda"),
    MONTH("Month"),
    WEEK("Week"),
    DAY("Day")
}
