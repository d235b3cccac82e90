/*
 * Keeps a local calendar database in step with a remote calendar API. Series-level writes are
 * saved to the DAO first and flagged dirty, then requestSync launches syncNow on the injected
 * scope. syncNow pushes dirty events to the server and, when given a date range, pulls that range
 * back and rewrites its server-backed occurrence rows. "This only" edits and deletes of a single
 * occurrence go straight to the server and patch local rows only after the call succeeds.
 * syncMutex lets one sync run at a time, and a call that finds a sync already running returns at
 * once without waiting.
 */
package com.nordetro.stodcloud.data

import com.nordetro.stodcloud.data.local.CalendarDao
import com.nordetro.stodcloud.data.local.CalendarEventEntity
import com.nordetro.stodcloud.data.local.CalendarOccurrenceEntity
import com.nordetro.stodcloud.network.StodApi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * apiProvider is called again for every server operation, so each call uses whatever it returns at
 * that moment. When it returns null, syncs do nothing and the single-occurrence calls return
 * false.
 */
class CalendarRepository(
    private val dao: CalendarDao,
    private val apiProvider: () -> StodApi?,
    private val scope: CoroutineScope
) {
    /**
     * Held for the whole push-then-pull in syncNow, so concurrent launches from requestSync do not
     * interleave DAO writes from two syncs.
     */
    private val syncMutex = Mutex()

    /**
     * Returns the DAO's Flow, so collectors see occurrence rows change as local edits and pulls
     * rewrite them.
     */
    fun observeOccurrences(rangeStart: String, rangeEnd: String): Flow<List<CalendarOccurrenceEntity>> =
        dao.observeOccurrencesInRange(rangeStart, rangeEnd)

    fun observeEvent(localId: Long): Flow<CalendarEventEntity?> =
        dao.observeEvent(localId)

    suspend fun getEvent(localId: Long): CalendarEventEntity? =
        dao.getEvent(localId)

    suspend fun createLocalEvent(
        title: String?,
        description: String?,
        locationType: String?,
        locationText: String?,
        startAt: String?,
        endAt: String?,
        allDay: Boolean,
        reminderMinutesBefore: Int?,
        recurrenceFreq: String?,
        recurrenceInterval: Int,
        recurrenceByday: String?,
        recurrenceEndType: String?,
        recurrenceUntil: String?,
        recurrenceCount: Int?
    ): Long {
        // The new row has no remoteId and is dirty, so the next pushDirty takes its create branch;
        // the returned row id becomes the occurrence's localEventId.
        val eventId = dao.upsertEvent(CalendarEventEntity(
            title = title, description = description,
            locationType = locationType, locationText = locationText,
            startAt = startAt, endAt = endAt, allDay = allDay,
            recurrenceFreq = recurrenceFreq, recurrenceInterval = recurrenceInterval,
            recurrenceByday = recurrenceByday, recurrenceEndType = recurrenceEndType,
            recurrenceUntil = recurrenceUntil, recurrenceCount = recurrenceCount,
            reminderMinutesBefore = reminderMinutesBefore,
            dirty = true
        ))
        // Non-recurring events get their single occurrence row locally
        if (recurrenceFreq == "none") {
            // Only the exact string "none" counts as non-recurring, so a null frequency gets no
            // row. Recurring events show no occurrences until a pull brings in the server's
            // expansion.
            dao.upsertOccurrence(CalendarOccurrenceEntity(
                localEventId = eventId,
                title = title, description = description,
                locationType = locationType, locationText = locationText,
                startAt = startAt, endAt = endAt, allDay = allDay,
                reminderMinutesBefore = reminderMinutesBefore, isRecurring = false
            ))
        }
        // No range is passed, so this sync only pushes and does not pull.
        requestSync()
        return eventId
    }

    suspend fun updateSeriesEvent(
        localEventId: Long,
        title: String?,
        description: String?,
        locationType: String?,
        locationText: String?,
        startAt: String?,
        endAt: String?,
        allDay: Boolean,
        reminderMinutesBefore: Int?,
        recurrenceFreq: String?,
        recurrenceInterval: Int,
        recurrenceByday: String?,
        recurrenceEndType: String?,
        recurrenceUntil: String?,
        recurrenceCount: Int?
    ) {
        // An unknown localEventId is silently ignored and no sync is requested.
        val existing = dao.getEvent(localEventId) ?: return
        // copy keeps localId and remoteId. A row that already has a remoteId is therefore sent
        // through pushDirty's save branch, not created again.
        dao.upsertEvent(existing.copy(
            title = title, description = description,
            locationType = locationType, locationText = locationText,
            startAt = startAt, endAt = endAt, allDay = allDay,
            recurrenceFreq = recurrenceFreq, recurrenceInterval = recurrenceInterval,
            recurrenceByday = recurrenceByday, recurrenceEndType = recurrenceEndType,
            recurrenceUntil = recurrenceUntil, recurrenceCount = recurrenceCount,
            reminderMinutesBefore = reminderMinutesBefore,
            dirty = true
        ))
        // For a server-backed event the existing occurrence rows are left as they are. Only a pull
        // with a range rewrites them, and this requestSync passes none.
        if (existing.remoteId != null) {
            requestSync()
        } else {
            // Local-only event: replace its occurrence rows
            dao.deleteOccurrencesForEvent(localEventId)
            if (recurrenceFreq == "none") {
                dao.upsertOccurrence(CalendarOccurrenceEntity(
                    localEventId = localEventId,
                    title = title, description = description,
                    locationType = locationType, locationText = locationText,
                    startAt = startAt, endAt = endAt, allDay = allDay,
                    reminderMinutesBefore = reminderMinutesBefore, isRecurring = false
                ))
            }
            requestSync()
        }
    }

    /**
     * A missing event is ignored.
     */
    suspend fun deleteEventSeries(localEventId: Long) {
        val existing = dao.getEvent(localEventId) ?: return
        // The server has never seen this event, so both rows are removed at once and pushDirty has
        // nothing to send for it.
        if (existing.remoteId == null) {
            dao.deleteOccurrencesForEvent(localEventId)
            dao.hardDeleteEvent(localEventId)
        } else {
            // Keeps a dirty, deleted tombstone. pushDirty uses it to send a series delete and then
            // hard-deletes the row; the occurrences disappear from view right away.
            dao.upsertEvent(existing.copy(dirty = true, deleted = true))
            dao.deleteOccurrencesForEvent(localEventId)
        }
        requestSync()
    }

    // "This only" mutations go to the server first, then patch the matching
    // local occurrence row instead of touching the whole series.
    suspend fun editOccurrenceThis(
        remoteEventId: Int,
        originalOccurrenceStart: String?,
        title: String?,
        description: String?,
        locationType: String?,
        locationText: String?,
        newStartAt: String?,
        newEndAt: String?
    ): Boolean {
        // With no API nothing is changed locally and false is returned.
        val api = apiProvider() ?: return false
        return try {
            api.calendarSave(mapOf(
                "id" to remoteEventId,
                "edit_scope" to "this",
                "occurrence_start" to originalOccurrenceStart,
                "title" to title,
                "description" to description,
                "location_type" to locationType,
                "location_text" to locationText,
                "start_at" to newStartAt,
                "end_at" to newEndAt
            ))
            // This runs only if calendarSave did not throw. Any exception skips the local patch
            // and yields false, so local rows never get ahead of the server here.
            val local = dao.getEventByRemoteId(remoteEventId)
            if (local != null) {
                // The row is looked up by its original start, so it is still found when newStartAt
                // moves it. allDay and the reminder keep their old values.
                val existing = dao.getOccurrence(local.localId, originalOccurrenceStart)
                if (existing != null) {
                    dao.upsertOccurrence(existing.copy(
                        title = title,
                        description = description,
                        locationType = locationType,
                        locationText = locationText,
                        startAt = newStartAt,
                        endAt = newEndAt
                    ))
                }
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    suspend fun deleteOccurrenceThis(remoteEventId: Int, occurrenceStart: String?): Boolean {
        val api = apiProvider() ?: return false
        return try {
            api.calendarDelete(mapOf(
                "id" to remoteEventId,
                "edit_scope" to "this",
                "occurrence_start" to occurrenceStart
            ))
            val local = dao.getEventByRemoteId(remoteEventId)
            // The local row is removed only after the server delete returns. With no matching
            // local event the server delete still counts as success.
            if (local != null) dao.deleteOccurrence(local.localId, occurrenceStart)
            true
        } catch (_: Exception) {
            false
        }
    }

    suspend fun clearAll() {
        // Wipes local data, including dirty rows that have not been pushed yet, so their changes
        // never reach the server.
        dao.clearAll()
    }

    fun requestSync(rangeStart: String? = null, rangeEnd: String? = null) {
        // Fire-and-forget: failures are swallowed inside the sync, and the caller cannot tell when
        // it has finished.
        scope.launch { syncNow(rangeStart, rangeEnd) }
    }

    suspend fun syncNow(rangeStart: String? = null, rangeEnd: String? = null) {
        val api = apiProvider() ?: return

        if (syncMutex.isLocked) return
        syncMutex.withLock {
            // Pushing first sends pending local edits before the pull; pullServer also skips event
            // definitions that are still dirty.
            pushDirty(api)
            // A pull needs both bounds; if either is null, only the push runs.
            if (rangeStart != null && rangeEnd != null) {
                pullServer(api, rangeStart, rangeEnd)
            }
        }
    }

    private suspend fun pushDirty(api: StodApi) {
        val dirtyEvents = dao.getDirtyEvents()
        // Each event has its own try, so one failure leaves only that row dirty and the loop goes
        // on with the rest.
        for (entity in dirtyEvents) {
            try {
                if (entity.deleted) {
                    if (entity.remoteId != null) {
                        api.calendarDelete(mapOf("id" to entity.remoteId, "edit_scope" to "series"))
                    }
                    // If the server delete throws, this line is skipped and the tombstone stays
                    // for the next sync.
                    dao.hardDeleteEvent(entity.localId)
                } else if (entity.remoteId == null) {
                    val resp = api.calendarCreate(eventToApiBody(entity))
                    // A response with no id leaves the row dirty, so the create is tried again on
                    // the next sync.
                    val realId = resp.id ?: continue
                    // An event deleted here while the create ran is deleted there too.
                    if (!dao.markPushed(entity, realId)) {
                        api.calendarDelete(mapOf("id" to realId, "edit_scope" to "series"))
                        continue
                    }
                    // Once the event has a remote id, the locally built occurrence is marked as the
                    // server's: it stays in view until a later pull supplies the server's rows.
                    dao.setOccurrencesRemoteId(entity.localId, realId)
                } else {
                    api.calendarSave(eventToApiBody(entity) + mapOf("id" to entity.remoteId, "edit_scope" to "series"))
                    // The result of markPushed is ignored here, unlike in the create branch.
                    dao.markPushed(entity, entity.remoteId)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops, instead of being treated as a
                // push failure that is retried later.
                throw e
            } catch (_: Exception) {
                // Leave dirty for next retry
            }
        }
    }

    private suspend fun pullServer(api: StodApi, rangeStart: String, rangeEnd: String) {
        val resp = try {
            // If the list request fails, local data is left untouched.
            api.calendarList(rangeStart, rangeEnd)
        } catch (_: Exception) {
            return
        }

        try {
            // Collect unique remote event IDs from occurrences
            val remoteIds = resp.occurrences.map { it.event_id }.distinct()

            // Upsert canonical event defs for each remote event
            for (remoteId in remoteIds) {
                val local = dao.getEventByRemoteId(remoteId)
                // Skipping dirty events keeps local edits that have not been pushed from being
                // overwritten by the server copy.
                if (local?.dirty == true) continue
                try {
                    val eventResp = api.calendarGet(remoteId)
                    // A status other than "ok" leaves the local definition unchanged, and that
                    // event's occurrences may still be inserted below if it already has a local
                    // row.
                    if (eventResp.status != "ok") continue
                    dao.upsertEvent(CalendarEventEntity(
                        localId = local?.localId ?: 0,
                        remoteId = remoteId,
                        title = eventResp.title ?: "",
                        description = eventResp.description ?: "",
                        locationType = eventResp.location_type ?: "none",
                        locationText = eventResp.location_text,
                        startAt = eventResp.start_at ?: "",
                        endAt = eventResp.end_at ?: "",
                        allDay = eventResp.all_day ?: false,
                        recurrenceFreq = eventResp.recurrence_freq ?: "none",
                        recurrenceInterval = eventResp.recurrence_interval ?: 1,
                        recurrenceByday = eventResp.recurrence_byday,
                        recurrenceEndType = eventResp.recurrence_end_type ?: "never",
                        recurrenceUntil = eventResp.recurrence_until,
                        recurrenceCount = eventResp.recurrence_count,
                        reminderMinutesBefore = eventResp.reminder_minutes_before,
                        dirty = false
                    ))
                } catch (_: Exception) { }
            }

            // Replace all remote-backed occurrences in the range
            dao.deleteRemoteOccurrencesInRange(rangeStart, rangeEnd)
        } catch (_: Exception) {
            // An exception before the range delete completes ends the pull and leaves the old
            // occurrence rows in place.
            return
        }

        for (occ in resp.occurrences) {
            val eventEntity = try {
                // An occurrence whose event has no local row, for example because calendarGet
                // failed, is skipped with continue.
                dao.getEventByRemoteId(occ.event_id)
            } catch (_: Exception) {
                // A DAO failure ends the pull. Rows inserted before it stay, and the rest of the
                // range stays empty until the next pull.
                return
            } ?: continue
            try {
                dao.upsertOccurrence(CalendarOccurrenceEntity(
                    localEventId = eventEntity.localId,
                    occurrenceId = occ.occurrence_id,
                    eventRemoteId = occ.event_id,
                    title = occ.title,
                    description = occ.description ?: "",
                    locationType = occ.location_type ?: "none",
                    locationText = occ.location_text,
                    startAt = occ.start_at,
                    endAt = occ.end_at,
                    allDay = occ.all_day,
                    reminderMinutesBefore = occ.reminder_minutes_before,
                    isRecurring = occ.is_recurring
                ))
            } catch (_: Exception) {
                return
            }
        }
    }

    /**
     * Shared by the create and series-save calls. It carries no id or edit_scope, which callers
     * add, and null fields are sent as null values.
     */
    private fun eventToApiBody(event: CalendarEventEntity): Map<String, Any?> = mapOf(
        "title" to event.title,
        "description" to event.description,
        "location_type" to event.locationType,
        "location_text" to event.locationText,
        "start_at" to event.startAt,
        "end_at" to event.endAt,
        "all_day" to event.allDay,
        "reminder_minutes_before" to event.reminderMinutesBefore,
        "recurrence_freq" to event.recurrenceFreq,
        "recurrence_interval" to event.recurrenceInterval,
        "recurrence_byday" to event.recurrenceByday,
        "recurrence_end_type" to event.recurrenceEndType,
        "recurrence_until" to event.recurrenceUntil,
        "recurrence_count" to event.recurrenceCount
    )
}
