/*
 * Describes one date's override: a blocked flag plus start and end times that may be null.
 */
package com.nordetro.stodcloud.network

data class AvailabilityOverrideDto(
    val date: String,
    val is_blocked: Boolean,
    val start_time: String?,
    val end_time: String?
)
