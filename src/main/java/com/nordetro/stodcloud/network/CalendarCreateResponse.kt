/*
 * Holds a status string, an id that may be null, and an optional message.
 */
package com.nordetro.stodcloud.network

data class CalendarCreateResponse(
    val status: String,
    val id: Int?,
    val message: String? = null
)
