package com.nordetro.stodcloud.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

/** Ranges are "yyyy-MM-dd" days, both included, matched against the date part of startAt. */
@Dao
interface CalendarDao {
    @Query(
        "SELECT * FROM calendar_occurrences WHERE substr(startAt, 1, 10) BETWEEN :rangeStart AND :rangeEnd " +
            "ORDER BY startAt"
    )
    fun observeOccurrencesInRange(rangeStart: String, rangeEnd: String): Flow<List<CalendarOccurrenceEntity>>

    @Query("SELECT * FROM calendar_events WHERE localId = :localId")
    fun observeEvent(localId: Long): Flow<CalendarEventEntity?>

    @Query("SELECT * FROM calendar_events WHERE localId = :localId")
    suspend fun getEvent(localId: Long): CalendarEventEntity?

    @Query("SELECT * FROM calendar_events WHERE remoteId = :remoteId LIMIT 1")
    suspend fun getEventByRemoteId(remoteId: Int): CalendarEventEntity?

    @Query("SELECT * FROM calendar_events WHERE dirty = 1")
    suspend fun getDirtyEvents(): List<CalendarEventEntity>

    @Query("SELECT * FROM calendar_occurrences WHERE localEventId = :localEventId AND startAt = :startAt LIMIT 1")
    suspend fun getOccurrence(localEventId: Long, startAt: String?): CalendarOccurrenceEntity?

    /** Inserts or replaces by localId; returns the row's localId. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertEvent(event: CalendarEventEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertOccurrence(occurrence: CalendarOccurrenceEntity): Long

    @Query("DELETE FROM calendar_occurrences WHERE localEventId = :localEventId")
    suspend fun deleteOccurrencesForEvent(localEventId: Long)

    @Query("DELETE FROM calendar_occurrences WHERE localEventId = :localEventId AND startAt = :startAt")
    suspend fun deleteOccurrence(localEventId: Long, startAt: String?)

    @Query(
        "DELETE FROM calendar_occurrences WHERE eventRemoteId IS NOT NULL " +
            "AND substr(startAt, 1, 10) BETWEEN :rangeStart AND :rangeEnd"
    )
    suspend fun deleteRemoteOccurrencesInRange(rangeStart: String, rangeEnd: String)

    @Query("DELETE FROM calendar_events WHERE localId = :localId")
    suspend fun hardDeleteEvent(localId: Long)

    /** A pushed one-off's local occurrence becomes the server's, so the next pull of its range replaces it. */
    @Query("UPDATE calendar_occurrences SET eventRemoteId = :eventRemoteId WHERE localEventId = :localEventId")
    suspend fun setOccurrencesRemoteId(localEventId: Long, eventRemoteId: Int)

    /**
     * After a push the row takes remoteId and is marked synced, unless it was edited or deleted while
     * the push ran: then it stays dirty. Returns false when the row is gone.
     */
    @Transaction
    suspend fun markPushed(pushed: CalendarEventEntity, remoteId: Int): Boolean {
        val current = getEvent(pushed.localId) ?: return false
        upsertEvent(current.copy(remoteId = remoteId, dirty = current != pushed))
        return true
    }

    @Query("DELETE FROM calendar_occurrences")
    suspend fun clearOccurrences()

    @Query("DELETE FROM calendar_events")
    suspend fun clearEvents()

    suspend fun clearAll() {
        clearOccurrences()
        clearEvents()
    }
}
