/*
 * Describes one occurrence of an event: its id, start, end and cancelled flag are required, while
 * override_ title, description and location fields are nullable.
 */
package com.nordetro.stodcloud.network

data class CalendarOccurrenceDetail(
    val occurrence_id: Int,
    val occurrence_start: String,
    val occurrence_end: String,
    val is_cancelled: Boolean,
    val override_title: String?,
    val override_description: String?,
    val override_location_type: String?,
    val override_location_text: String?
)
