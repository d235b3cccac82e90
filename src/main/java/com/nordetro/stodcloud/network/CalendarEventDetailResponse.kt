/*
 * Holds the reply for one calendar event: its base fields, recurrence settings, reminder offset
 * and an optional nested occurrence.
 */
package com.nordetro.stodcloud.network

/**
 * Only status is required; every other field is nullable, and message is the only one with a
 * default, null.
 */
data class CalendarEventDetailResponse(
    val status: String,
    val id: Int?,
    val title: String?,
    val description: String?,
    val location_type: String?,
    val location_text: String?,
    val start_at: String?,
    val end_at: String?,
    val all_day: Boolean?,
    val recurrence_freq: String?,
    val recurrence_interval: Int?,
    val recurrence_byday: String?,
    val recurrence_end_type: String?,
    val recurrence_until: String?,
    val recurrence_count: Int?,
    val reminder_minutes_before: Int?,
    val occurrence: CalendarOccurrenceDetail?,
    val message: String? = null
)
