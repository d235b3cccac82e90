package com.nordetro.stodcloud.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Local event (series definition). startAt/endAt are "yyyy-MM-dd HH:mm:ss"; dirty marks unpushed
 * changes, deleted a series delete waiting to be pushed.
 */
@Entity(tableName = "calendar_events")
data class CalendarEventEntity(
    @PrimaryKey(autoGenerate = true)
    val localId: Long = 0,
    val remoteId: Int? = null,
    val title: String?,
    val description: String?,
    val locationType: String?,
    val locationText: String?,
    val startAt: String?,
    val endAt: String?,
    val allDay: Boolean,
    val recurrenceFreq: String?,
    val recurrenceInterval: Int,
    val recurrenceByday: String?,
    val recurrenceEndType: String?,
    val recurrenceUntil: String?,
    val recurrenceCount: Int?,
    val reminderMinutesBefore: Int?,
    val dirty: Boolean = false,
    val deleted: Boolean = false
)
