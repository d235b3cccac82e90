/*
 * Holds one document list entry: id, title and update time, none nullable.
 */
package com.nordetro.stodcloud.network

data class DocumentSummary(
    val id: Int,
    val title: String,
    val updated_at: String
)
