/*
 * Pairs a reply status with a list of CalendarOccurrenceDto entries.
 */
package com.nordetro.stodcloud.network

data class CalendarListResponse(
    val status: String,
    val occurrences: List<CalendarOccurrenceDto>
)
