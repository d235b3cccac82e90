/*
 * Pairs a status string with a ticket that may be null.
 */
package com.nordetro.stodcloud.network

data class ChatTicketResponse(
    val status: String,
    val ticket: String?
)
