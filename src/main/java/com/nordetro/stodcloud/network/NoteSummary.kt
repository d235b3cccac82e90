/*
 * Holds one note's id, title, preview, pinned flag and updated_at; no field is nullable.
 */
package com.nordetro.stodcloud.network

data class NoteSummary(
    val id: Int,
    val title: String,
    val preview: String,
    val pinned: Boolean,
    val updated_at: String
)
