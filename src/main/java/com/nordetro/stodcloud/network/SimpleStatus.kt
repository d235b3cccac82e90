/*
 * Generic server reply: a status string with an optional message.
 */
package com.nordetro.stodcloud.network

data class SimpleStatus(
    val status: String,
    val message: String?
)
