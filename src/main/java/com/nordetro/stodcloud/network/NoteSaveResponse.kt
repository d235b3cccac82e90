/*
 * Carries a required status string with nullable updated_at and message strings.
 */
package com.nordetro.stodcloud.network

data class NoteSaveResponse(
    val status: String,
    val updated_at: String?,
    val message: String?
)
