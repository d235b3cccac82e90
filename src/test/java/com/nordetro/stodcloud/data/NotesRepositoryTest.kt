/*
 * Tests NotesRepository against an in-memory Room database and a fresh StandInServer for each
 * test. The repository reads its API through a lambda over currentApi, and its scope is cancelled
 * from the start, so only explicit syncNow calls touch the server. One syncNow pushes local work
 * and then pulls, which lets the tests check how the two interact. They cover offline creates and
 * edits, failed pushes that keep rows dirty and out of the pull's reach, delete tombstones, a
 * signed-out state, and edits or deletes made while a create or save is in flight.
 */
package com.nordetro.stodcloud.data

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.nordetro.stodcloud.data.local.AppDatabase
import com.nordetro.stodcloud.network.ApiClient
import com.nordetro.stodcloud.network.NoteCreateResponse
import com.nordetro.stodcloud.network.NoteSaveResponse
import com.nordetro.stodcloud.network.SimpleStatus
import com.nordetro.stodcloud.network.StodApi
import com.nordetro.stodcloud.server.StandInServer
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** NotesRepository's sync rules over a real Room database and the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NotesRepositoryTest {
    private lateinit var server: StandInServer
    private lateinit var db: AppDatabase
    private lateinit var api: StodApi
    private var currentApi: StodApi? = null
    private lateinit var repo: NotesRepository

    /** The real API, except that every push (create, save, delete) fails as if the connection dropped. */
    private fun pushFailing(real: StodApi) = object : StodApi by real {
        override suspend fun noteCreate(): NoteCreateResponse = throw IOException("offline")
        override suspend fun noteSave(body: Map<String, Any>): NoteSaveResponse = throw IOException("offline")
        override suspend fun noteDelete(body: Map<String, Int>): SimpleStatus = throw IOException("offline")
    }

    @Before
    fun setUp() {
        server = StandInServer("owner", "pw").start()
        val context = ApplicationProvider.getApplicationContext<Application>()
        db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        api = ApiClient.create(SessionManager(context).apply { save(server.baseUrl, "owner", "pw") })
        currentApi = api
        // requestSync's background passes are left out (cancelled scope): each test runs syncNow itself.
        repo = NotesRepository(db.noteDao(), { currentApi }, CoroutineScope(Job().apply { cancel() }))
    }

    @After
    fun tearDown() {
        db.close()
        server.shutdown()
    }

    /**
     * Returns null when no server note, or more than one, has that title.
     */
    private fun serverNote(title: String) = synchronized(server) { server.notes.singleOrNull { it.title == title } }

    @Test
    fun syncPushesLocalWorkThenPullsServerNotes() = runBlocking {
        val kept = server.addNote("Kept", "old body")
        repo.syncNow()
        // After the first sync, the server note has a local row that can be found by its remoteId.
        val keptLocal = db.noteDao().getByRemoteId(kept.id)!!
        // Offline work: a new note and an edit of a synced one.
        val newId = repo.createLocalNote()
        // The new note gets its title, content and pinned flag locally; the server has no copy
        // yet.
        repo.updateLocalNote(newId, "Shopping", "milk", pinned = true)
        repo.updateLocalNote(keptLocal.localId, "Kept", "new body", pinned = false)
        // Meanwhile on the server: a new note.
        val fromServer = server.addNote("From web", "hello")

        // In this one pass the new note is created and saved, the edit is pushed, and the note
        // added on the server is pulled down.
        repo.syncNow()

        val shopping = serverNote("Shopping")!!
        assertEquals("milk", shopping.content)
        assertTrue(shopping.pinned)
        // Counting both titles means a leftover copy from the create step would also show up, so
        // exactly one server note must remain.
        assertEquals(1, synchronized(server) { server.notes.count { it.title == "Untitled Note" || it.title == "Shopping" } })
        assertEquals("new body", serverNote("Kept")!!.content)
        val local = db.noteDao().getOne(newId)!!
        assertEquals(shopping.id, local.remoteId)
        assertFalse(local.dirty)
        val pulled = db.noteDao().getByRemoteId(fromServer.id)!!
        assertEquals("hello", pulled.content)
        // One row each, nothing pulled twice.
        assertEquals(listOf("Shopping", "From web", "Kept").sorted(), repo.observeNotes().first().map { it.title }.sorted())
        // Exactly three titles: no pulled note is duplicated as a second row, and no row is left
        // dirty.
        assertTrue(repo.observeNotes().first().none { it.dirty })

        // A server edit of a clean note comes down.
        synchronized(server) { fromServer.title = "Edited on web"; fromServer.updatedAt = "2999-01-01 00:00:00" }
        // The server's edit, which also moves updatedAt forward, comes down to the clean local
        // row.
        repo.syncNow()
        assertEquals("Edited on web", db.noteDao().getOne(pulled.localId)!!.title)
        // The search matches part of the content, and only the new note contains it.
        assertEquals(listOf("Shopping"), repo.searchNotes("mil").first().map { it.title })
    }

    @Test
    fun failedPushKeepsRowsDirtyAndThePullSparesThem() = runBlocking {
        // Four server notes for four cases: removed on the server while clean, removed there after
        // a local edit, deleted locally, and edited on both sides.
        val gone = server.addNote("Gone")
        val editedGone = server.addNote("Edited here, gone there")
        val tomb = server.addNote("Delete me")
        val editedBoth = server.addNote("Edited both sides", "server v1")
        repo.syncNow()
        val dao = db.noteDao()
        val editedGoneLocal = dao.getByRemoteId(editedGone.id)!!
        val tombLocal = dao.getByRemoteId(tomb.id)!!
        val editedBothLocal = dao.getByRemoteId(editedBoth.id)!!
        repo.updateLocalNote(editedGoneLocal.localId, editedGoneLocal.title, "my edit", false)
        repo.updateLocalNote(editedBothLocal.localId, editedBothLocal.title, "my edit", false)
        repo.deleteLocalNote(tombLocal.localId)
        val newId = repo.createLocalNote()
        // The server-side changes are made under its lock while no sync runs.
        synchronized(server) {
            server.notes.removeAll { it.id == gone.id || it.id == editedGone.id }
            editedBoth.content = "server v2"
            editedBoth.updatedAt = "2999-01-01 00:00:00"
        }
        // The tombstone is hidden at once but kept until the server has the delete.
        assertTrue(repo.observeNotes().first().none { it.localId == tombLocal.localId })
        // The deleted row is still in the table with deleted set.
        assertTrue(dao.getOne(tombLocal.localId)!!.deleted)

        currentApi = pushFailing(api)
        // Every push fails, but the pull still runs in this pass.
        repo.syncNow()

        // A clean row whose note is gone from the server is dropped, while a dirty row keeps its
        // local edit even though the server note is gone.
        assertNull("a clean row gone from the server is removed", dao.getByRemoteId(gone.id))
        val keptDirty = dao.getOne(editedGoneLocal.localId)!!
        assertTrue("a dirty row gone from the server is kept", keptDirty.dirty)
        assertEquals("my edit", keptDirty.content)
        assertEquals("the pull does not overwrite unpushed edits", "my edit", dao.getOne(editedBothLocal.localId)!!.content)
        // The local delete stays pending and the server still has that note; the new note has no
        // server id yet.
        assertTrue(dao.getOne(tombLocal.localId)!!.dirty)
        assertNotNull(serverNote("Delete me"))
        assertTrue(dao.getOne(newId)!!.dirty)
        assertNull(dao.getOne(newId)!!.remoteId)

        currentApi = api
        // With pushes working again, the pending delete, the edit and the create all go up in this
        // pass.
        repo.syncNow()

        assertNull(serverNote("Delete me"))
        assertNull(dao.getOne(tombLocal.localId))
        // The local edit wins over the server's newer content, because it was still dirty when the
        // pull ran.
        assertEquals("my edit", serverNote("Edited both sides")!!.content)
        assertFalse(dao.getOne(editedBothLocal.localId)!!.dirty)
        assertFalse(dao.getOne(newId)!!.dirty)
        // Nothing syncs without an API (signed out); the row just stays dirty.
        currentApi = null
        // With a null API the pass does nothing, so the row stays dirty.
        repo.updateLocalNote(newId, "Offline", "", false)
        repo.syncNow()
        assertTrue(dao.getOne(newId)!!.dirty)
    }

    @Test
    fun changesMadeWhileAPushRunsAreNotLost() = runBlocking {
        val dao = db.noteDao()
        // The create succeeds and the save after it fails: the next pass saves that server note.
        val id = repo.createLocalNote()
        // The create succeeds and the save fails, so the row already has a server note but is
        // still dirty.
        currentApi = object : StodApi by api {
            override suspend fun noteSave(body: Map<String, Any>): NoteSaveResponse = throw IOException("offline")
        }
        repo.syncNow()
        currentApi = api
        // The retry saves into that same server note, so there is one note on the server and one
        // row locally.
        repo.syncNow()
        assertEquals(1, synchronized(server) { server.notes.size })
        assertEquals(1, repo.observeNotes().first().size)

        // Edited, then deleted, while a save is in flight: each stays dirty and goes up next.
        var during: (suspend () -> Unit)? = { repo.updateLocalNote(id, "Second", "", false) }
        // The hook runs once, right after the real save returns.
        currentApi = object : StodApi by api {
            override suspend fun noteSave(body: Map<String, Any>): NoteSaveResponse =
                api.noteSave(body).also { during?.invoke(); during = null }
        }
        repo.updateLocalNote(id, "First", "", false)
        repo.syncNow()
        // The hook's later title is kept locally and stays dirty, ready for the next pass.
        assertEquals("Second", dao.getOne(id)!!.title)
        assertTrue(dao.getOne(id)!!.dirty)
        during = { repo.deleteLocalNote(id) }
        // This pass saves the second title, while the delete made during it survives as a
        // tombstone.
        repo.syncNow()
        assertEquals("Second", serverNote("Second")?.title)
        assertTrue(dao.getOne(id)!!.deleted)
        // The next pass sends the delete, which removes the server note and the local row.
        repo.syncNow()
        assertTrue(synchronized(server) { server.notes.isEmpty() })
        assertNull(dao.getOne(id))

        // Deleted while its create is in flight: the server's copy is deleted too.
        val draft = repo.createLocalNote()
        // The local delete lands right after the real create returns, in the same pass, which must
        // still remove the new server note.
        currentApi = object : StodApi by api {
            override suspend fun noteCreate(): NoteCreateResponse = api.noteCreate().also { repo.deleteLocalNote(draft) }
        }
        repo.syncNow()
        assertTrue(synchronized(server) { server.notes.isEmpty() })
        assertTrue(repo.observeNotes().first().isEmpty())
    }
}
