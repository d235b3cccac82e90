package com.nordetro.stodcloud.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

/** Deleted tombstones (deleted = 1) stay in the table until pushed, but out of the lists. */
@Dao
interface NoteDao {
    @Query("SELECT * FROM notes WHERE deleted = 0 ORDER BY pinned DESC, updatedAt DESC")
    fun observeAll(): Flow<List<NoteEntity>>

    @Query(
        "SELECT * FROM notes WHERE deleted = 0 AND (title LIKE '%' || :query || '%' OR content LIKE '%' || :query || '%') " +
            "ORDER BY pinned DESC, updatedAt DESC"
    )
    fun search(query: String): Flow<List<NoteEntity>>

    @Query("SELECT * FROM notes WHERE localId = :localId AND deleted = 0")
    fun observeOne(localId: Long): Flow<NoteEntity?>

    /** Inserts or replaces by localId; returns the row's localId. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(note: NoteEntity): Long

    @Query("SELECT * FROM notes WHERE localId = :localId")
    suspend fun getOne(localId: Long): NoteEntity?

    @Query("SELECT * FROM notes WHERE dirty = 1")
    suspend fun getDirty(): List<NoteEntity>

    @Query("SELECT * FROM notes WHERE remoteId = :remoteId LIMIT 1")
    suspend fun getByRemoteId(remoteId: Int): NoteEntity?

    @Query("SELECT * FROM notes WHERE remoteId IS NOT NULL AND dirty = 0")
    suspend fun getAllSynced(): List<NoteEntity>

    @Query("DELETE FROM notes WHERE localId = :localId")
    suspend fun hardDelete(localId: Long)

    /** Returns the number of rows changed: 0 when the row is gone. */
    @Query("UPDATE notes SET remoteId = :remoteId WHERE localId = :localId")
    suspend fun setRemoteId(localId: Long, remoteId: Int): Int

    /** Writes synced over the pushed row, unless it was edited or deleted while the push ran: then it stays dirty. */
    @Transaction
    suspend fun markPushed(pushed: NoteEntity, synced: NoteEntity) {
        if (getOne(pushed.localId) == pushed) upsert(synced)
    }

    @Query("DELETE FROM notes")
    suspend fun clearAll()
}
