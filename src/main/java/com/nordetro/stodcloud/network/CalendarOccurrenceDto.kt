package com.nordetro.stodcloud.network

// A single occurrence of a calendar event.
data class CalendarOccurrenceDto(
    val occurrence_id: Int,
    val event_id: Int,
    val title: String,
    val description: String?,
    val location_type: String?,
    val location_text: String?,
    val start_at: String,
    val end_at: String,
    val all_day: Boolean,
    val reminder_minutes_before: Int?,
    val is_recurring: Boolean
)
