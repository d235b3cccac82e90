/*
 * Bundles a status string with lists of weekday availability rules and per-date overrides.
 */
package com.nordetro.stodcloud.network

data class AvailabilityListResponse(
    val status: String,
    val rules: List<AvailabilityRuleDto>,
    val overrides: List<AvailabilityOverrideDto>
)
