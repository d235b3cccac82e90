/*
 * Gives one weekday's availability window as start and end time strings.
 */
package com.nordetro.stodcloud.network

data class AvailabilityRuleDto(
    val weekday: Int,
    val start_time: String,
    val end_time: String
)
