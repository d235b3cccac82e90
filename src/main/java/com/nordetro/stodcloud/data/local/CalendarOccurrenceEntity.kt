package com.nordetro.stodcloud.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One shown occurrence of an event. Rows pulled from the server carry occurrenceId and
 * eventRemoteId; a row built locally for a one-off event has neither until the event is pushed,
 * then eventRemoteId, so that the next pull of its range replaces it.
 */
@Entity(tableName = "calendar_occurrences", indices = [Index("localEventId"), Index("startAt")])
data class CalendarOccurrenceEntity(
    @PrimaryKey(autoGenerate = true)
    val localId: Long = 0,
    val localEventId: Long,
    val occurrenceId: Int? = null,
    val eventRemoteId: Int? = null,
    val title: String?,
    val description: String?,
    val locationType: String?,
    val locationText: String?,
    val startAt: String?,
    val endAt: String?,
    val allDay: Boolean,
    val reminderMinutesBefore: Int?,
    val isRecurring: Boolean
)
