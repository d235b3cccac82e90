/*
 * Pairs a status string with a non-null list of NoteSummary entries.
 */
package com.nordetro.stodcloud.network

data class NotesListResponse(
    val status: String,
    val notes: List<NoteSummary>
)
