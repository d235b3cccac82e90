/*
 * Pairs a status string with the DocumentSummary entries it returns.
 */
package com.nordetro.stodcloud.network

data class DocumentsListResponse(
    val status: String,
    val documents: List<DocumentSummary>
)
