/*
 * Carries booking settings: a configured flag, meeting and buffer minutes, link slug, minimum
 * notice hours, maximum advance days, and an optional message.
 */
package com.nordetro.stodcloud.network

data class BookingSettingsResponse(
    val status: String,
    val configured: Boolean,
    val meeting_duration_minutes: Int,
    val buffer_minutes: Int,
    val booking_link_slug: String,
    val min_notice_hours: Int,
    val max_advance_days: Int,
    val message: String? = null
)
