/*
 * Keeps notes in a local store first and reconciles them with a remote notes API in the
 * background. Each write changes the local row, marks it dirty and launches a sync. syncNow pushes
 * dirty rows as deletes, creates or saves, then pulls the server list to add, refresh or drop
 * local rows. The dirty flag is the shared state between the two halves: pull never overwrites or
 * deletes a dirty row, and push leaves a row dirty whenever its step fails.
 */
package com.nordetro.stodcloud.data

import com.nordetro.stodcloud.data.local.NoteDao
import com.nordetro.stodcloud.data.local.NoteEntity
import com.nordetro.stodcloud.network.StodApi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Offline-first repository: local store + sync queue, reconciled with the
 * server notes API (list/get/save/create/delete keyed by server `id`).
 */
class NotesRepository(
    private val dao: NoteDao,
    private val apiProvider: () -> StodApi?,
    private val scope: CoroutineScope,
) {
    /**
     * Allows only one push-and-pull pass at a time; syncNow drops a request that arrives while the
     * lock is held instead of queueing it.
     */
    private val syncMutex = Mutex()

    /* ---------- Reads (offline-capable) ---------- */

    fun observeNotes(): Flow<List<NoteEntity>> = dao.observeAll()
    fun searchNotes(query: String): Flow<List<NoteEntity>> = dao.search(query)
    fun observeNote(localId: Long): Flow<NoteEntity?> = dao.observeOne(localId)

    /* ---------- Write ops: local row first, sync queued ---------- */

    suspend fun createLocalNote(): Long {
        // The value upsert returns is handed back to the caller as the new note's id.
        val id = dao.upsert(
            NoteEntity(
                title = "Untitled Note",
                content = "",
                pinned = false,
                updatedAt = System.currentTimeMillis(),
                dirty = true,
            )
        )
        requestSync()
        return id
    }

    suspend fun updateLocalNote(localId: Long, title: String, content: String, pinned: Boolean) {
        // A row that no longer exists is ignored silently, and no sync is requested.
        val current = dao.getOne(localId) ?: return
        // Identical values skip the write, so updatedAt and dirty stay as they were and no sync is
        // launched.
        if (current.title == title && current.content == content && current.pinned == pinned) return
        dao.upsert(
            current.copy(
                title = title,
                content = content,
                pinned = pinned,
                updatedAt = System.currentTimeMillis(),
                dirty = true,
            )
        )
        requestSync()
    }

    suspend fun deleteLocalNote(localId: Long) {
        val current = dao.getOne(localId) ?: return
        // A row with a remoteId is kept as a tombstone so pushDirty can tell the server before
        // removing it.
        if (current.remoteId == null) {
            // Never reached the server — just drop the local row.
            dao.hardDelete(localId)
        } else {
            dao.upsert(current.copy(dirty = true, deleted = true))
        }
        requestSync()
    }

    /**
     * Only local rows are removed; no sync is requested, so the server keeps its notes.
     */
    suspend fun clearAll() {
        dao.clearAll()
    }

    /* ---------- Sync ---------- */

    /** Kick off a background sync. */
    fun requestSync() {
        // Fire-and-forget in the injected scope; callers do not wait for or see the outcome.
        scope.launch { syncNow() }
    }

    /** Push dirty local changes up, then pull server-side state down. */
    suspend fun syncNow() {
        // With no API available the pass is skipped and dirty rows wait for a later request.
        val api = apiProvider() ?: return
        // An edit written after a running pass has read its dirty list is pushed by a later sync,
        // not this one.
        if (syncMutex.isLocked) return
        syncMutex.withLock {
            // Pushing first means most rows are clean by the time pull runs, so pull can refresh
            // them.
            pushDirty(api)
            pullServer(api)
        }
    }

    private suspend fun pushDirty(api: StodApi) {
        val pending = dao.getDirty()
        for (note in pending) {
            try {
                when {
                    note.deleted -> {
                        // The server delete happens only for a note that has a remoteId; the local
                        // row is removed in both cases.
                        note.remoteId?.let { api.noteDelete(mapOf("id" to it)) }
                        dao.hardDelete(note.localId)
                    }
                    note.remoteId == null -> {
                        val created = api.noteCreate()
                        // A create response without an id leaves the row dirty with no remoteId,
                        // so the next pass tries to create it again.
                        val id = created.id ?: continue
                        // The id is stored before the save, so a failed save is retried on this
                        // server note rather than creating another. A note deleted here while the
                        // create ran is deleted there too.
                        if (dao.setRemoteId(note.localId, id) == 0) {
                            api.noteDelete(mapOf("id" to id))
                            continue
                        }
                        // Saves the values from the snapshot read when this pass started, not any
                        // newer edit.
                        val saved = api.noteSave(
                            mapOf(
                                "id" to id,
                                "title" to note.title,
                                "content" to note.content,
                                "pinned" to note.pinned,
                            )
                        )
                        // The serverUpdatedAt stored here is what pullServer compares with
                        // summary.updated_at, so a note just pushed is not fetched again unless
                        // the server changes it later.
                        dao.markPushed(
                            note.copy(remoteId = id),
                            note.copy(
                                remoteId = id,
                                serverUpdatedAt = saved.updated_at,
                                dirty = false,
                            )
                        )
                    }
                    else -> {
                        val saved = api.noteSave(
                            mapOf(
                                "id" to note.remoteId,
                                "title" to note.title,
                                "content" to note.content,
                                "pinned" to note.pinned,
                            )
                        )
                        dao.markPushed(
                            note,
                            note.copy(
                                serverUpdatedAt = saved.updated_at,
                                dirty = false,
                            )
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the generic catch below does not swallow it and keep
                // looping.
                throw e
            } catch (e: Exception) {
                // Failures leave the entry dirty; retried on the next sync pass.
            }
        }
    }

    private suspend fun pullServer(api: StodApi) {
        try {
            val list = api.notesList().notes
            // Kept to detect server-side deletions in the sweep after the loop.
            val remoteIds = list.map { it.id }.toSet()

            for (summary in list) {
                val local = dao.getByRemoteId(summary.id)
                if (local == null) {
                    // New to this device; fetch full body.
                    val full = api.noteGet(summary.id)
                    // A non-"ok" fetch stores nothing, so the note is still absent locally and is
                    // fetched again on the next pull.
                    if (full.status == "ok") {
                        dao.upsert(
                            NoteEntity(
                                remoteId = summary.id,
                                title = full.title ?: summary.title,
                                content = full.content ?: "",
                                pinned = full.pinned ?: summary.pinned,
                                updatedAt = System.currentTimeMillis(),
                                serverUpdatedAt = full.updated_at,
                                dirty = false,
                            )
                        )
                    }
                } else if (!local.dirty && local.serverUpdatedAt != summary.updated_at) {
                    // Server moved ahead and we have no unsaved edits — refresh body.
                    val full = api.noteGet(summary.id)
                    // Example: a clean local row with serverUpdatedAt 100 and a summary at 120 is
                    // refetched; a dirty row is left for the next push.
                    if (full.status == "ok") {
                        // updatedAt and dirty are left unchanged, so the refreshed row stays
                        // clean.
                        dao.upsert(
                            local.copy(
                                title = full.title ?: local.title,
                                content = full.content ?: local.content,
                                pinned = full.pinned ?: local.pinned,
                                serverUpdatedAt = full.updated_at,
                            )
                        )
                    }
                }
            }

            // Server copy is gone (deleted elsewhere) and we have no unsynced edits.
            val known = dao.getAllSynced()
            // Removes clean local rows whose remoteId is missing from the server list; a row
            // without a remoteId is skipped.
            for (note in known) {
                val rid = note.remoteId ?: continue
                if (rid !in remoteIds && !note.dirty) {
                    dao.hardDelete(note.localId)
                }
            }
        } catch (e: Exception) {
            // Pull failures are ignored; the next sync pass retries.
        }
    }
}
