package com.nordetro.stodcloud.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Local note row.
 *
 * - localId: local identifier on this device
 * - remoteId: server id, if known
 * - dirty: true means "local has unsynced changes"
 * - deleted: soft delete flag
 */
@Entity(tableName = "notes")
data class NoteEntity(
    @PrimaryKey(autoGenerate = true)
    val localId: Long = 0,
    val remoteId: Int? = null,

    val title: String,
    val content: String,
    val pinned: Boolean,

    val updatedAt: Long,

    // server timestamp string from the API
    val serverUpdatedAt: String? = null,

    val dirty: Boolean = false,
    val deleted: Boolean = false
)
