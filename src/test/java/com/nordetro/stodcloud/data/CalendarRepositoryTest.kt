/*
 * Tests CalendarRepository against an in-memory Room database and a fresh StandInServer for each
 * test. The repository gets its API through a lambda that reads currentApi, so a test can swap in
 * a delegate whose writes fail or run a hook, or set it to null, between calls. The repository's
 * own scope is cancelled from the start, so only the tests' explicit syncNow calls reach the
 * server. The tests cover pushing creates, edits and deletes, a ranged pull that replaces remote
 * occurrences while sparing dirty rows, "this only" occurrence overrides sent straight to the API,
 * and changes made while a push is in flight.
 */
package com.nordetro.stodcloud.data

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.nordetro.stodcloud.data.local.AppDatabase
import com.nordetro.stodcloud.network.ApiClient
import com.nordetro.stodcloud.network.CalendarCreateResponse
import com.nordetro.stodcloud.network.SimpleStatus
import com.nordetro.stodcloud.network.StodApi
import com.nordetro.stodcloud.server.CalendarEvent
import com.nordetro.stodcloud.server.StandInServer
import java.io.IOException
import java.time.LocalDateTime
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

/** CalendarRepository's push, pull and "this only" rules over a real Room database and the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CalendarRepositoryTest {
    private lateinit var server: StandInServer
    private lateinit var db: AppDatabase
    private lateinit var api: StodApi
    /**
     * Read through the repository's lambda on each use, so reassigning it takes effect at the next
     * call; null acts as signed out.
     */
    private var currentApi: StodApi? = null
    private lateinit var repo: CalendarRepository

    @Before
    fun setUp() {
        // A new server and an in-memory database for every test, so nothing carries over between
        // tests.
        server = StandInServer("owner", "pw").start()
        val context = ApplicationProvider.getApplicationContext<Application>()
        db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        // save stores the server URL and owner credentials in SessionManager; ApiClient.create
        // builds the API from that session.
        api = ApiClient.create(SessionManager(context).apply { save(server.baseUrl, "owner", "pw") })
        currentApi = api
        // requestSync's background passes are left out (cancelled scope): each test runs syncNow itself.
        repo = CalendarRepository(db.calendarDao(), { currentApi }, CoroutineScope(Job().apply { cancel() }))
    }

    @After
    fun tearDown() {
        // The database is closed before the server is shut down.
        db.close()
        server.shutdown()
    }

    /**
     * Writes straight into server.events under the server's lock, since the server handles
     * requests on other threads. Each event lasts one hour; a count switches the end type from
     * "never" to "count", so a daily event with count 3 has three occurrences.
     */
    private fun seed(title: String, start: String, freq: String = "none", count: Int? = null) = synchronized(server) {
        val s = LocalDateTime.parse(start)
        CalendarEvent(server.newId(), title, null, "none", null, s, s.plusHours(1), freq = freq,
            endType = if (count != null) "count" else "never", count = count).also { server.events += it }
    }

    /**
     * Every other argument is fixed, so the created events differ only in title and times.
     */
    private suspend fun create(title: String, start: String, end: String) = repo.createLocalEvent(
        title, "", "none", null, start, end, false, null, "none", 1, null, "never", null, null,
    )

    /**
     * first takes only the flow's current emission, not later updates.
     */
    private suspend fun titlesIn(from: String, to: String) = repo.observeOccurrences(from, to).first().map { it.title }

    @Test
    fun createUpdateAndDeleteArePushed() = runBlocking {
        val id = create("Dentist", "2030-01-10 09:00:00", "2030-01-10 10:00:00")
        // The event shows before any sync, and a range of a single day still includes it.
        assertEquals("a one-off shows at once, its day included", listOf("Dentist"), titlesIn("2030-01-10", "2030-01-10"))

        // A sync with no range: afterwards the row is clean and carries the server's id as
        // remoteId.
        repo.syncNow()
        assertEquals("still shown after a push with no pull", listOf("Dentist"), titlesIn("2030-01-10", "2030-01-10"))
        val pushed = repo.getEvent(id)!!
        assertFalse(pushed.dirty)
        assertEquals(server.events.single().id, pushed.remoteId)
        assertEquals("Dentist", server.events.single().title)

        repo.updateSeriesEvent(id, "Dentist (moved)", "", "none", null, "2030-01-11 09:00:00", "2030-01-11 10:00:00",
            false, null, "none", 1, null, "never", null, null)
        // The update pushes as a save of the same server event (still single), with the new start
        // and title.
        repo.syncNow("2030-01-01", "2030-01-31")
        assertEquals(LocalDateTime.parse("2030-01-11T09:00"), server.events.single().start)
        assertEquals("Dentist (moved)", server.events.single().title)
        assertEquals(listOf("Dentist (moved)"), titlesIn("2030-01-01", "2030-01-31"))

        // The delete leaves a tombstone row with deleted set, hidden from observeOccurrences until
        // the push, after which the row itself is removed.
        repo.deleteEventSeries(id)
        assertEquals("gone from view before the push", emptyList<String?>(), titlesIn("2030-01-01", "2030-01-31"))
        assertTrue(repo.getEvent(id)!!.deleted)
        repo.syncNow()
        assertTrue(server.events.isEmpty())
        assertNull(repo.getEvent(id))

        // An event deleted before it was ever pushed is removed outright and never sent.
        val localOnly = create("Draft", "2030-01-12 09:00:00", "2030-01-12 10:00:00")
        // The row was never pushed, so the server never receives it and its event list stays
        // empty.
        repo.deleteEventSeries(localOnly)
        assertEquals(emptyList<String?>(), titlesIn("2030-01-01", "2030-01-31"))
        repo.syncNow()
        assertTrue(server.events.isEmpty())
    }

    @Test
    fun pullReplacesRemoteOccurrencesOfItsRangeAndSkipsDirtyEvents() = runBlocking {
        // Ten daily occurrences: the first range covers seven days, so it holds seven of them plus
        // the one-off, which gives the 8 asserted below; the second range holds the last three.
        val standup = seed("Standup", "2030-01-01T09:00", freq = "daily", count = 10)
        seed("Lunch", "2030-01-05T12:00")
        repo.syncNow("2030-01-01", "2030-01-07")
        repo.syncNow("2030-01-08", "2030-01-20")
        assertEquals(8, titlesIn("2030-01-01", "2030-01-07").size)
        // A series is stored as one row keyed by the server id, and its recurrence settings come
        // down with it.
        val standupLocal = db.calendarDao().getEventByRemoteId(standup.id)!!
        assertEquals("daily", standupLocal.recurrenceFreq)

        // On the server: Lunch is deleted and Standup renamed. Here: Standup edited (push fails) and a new draft.
        synchronized(server) {
            server.events.removeAll { it.title == "Lunch" }
            standup.title = "Daily"
        }
        // Only the two write calls fail; the reads the pull needs still go to the real API by
        // delegation.
        currentApi = object : StodApi by api {
            override suspend fun calendarSave(body: Map<String, Any?>): SimpleStatus = throw IOException("offline")
            override suspend fun calendarCreate(body: Map<String, Any?>): CalendarCreateResponse = throw IOException("offline")
        }
        // The local edit renames the series but keeps its times and its ten daily repeats, and it
        // stays dirty because the save fails.
        repo.updateSeriesEvent(standupLocal.localId, "My standup", "", "none", null, standupLocal.startAt, standupLocal.endAt,
            false, null, "daily", 1, null, "count", null, 10)
        // The draft's create fails too, so it exists only locally.
        create("Draft", "2030-01-03 15:00:00", "2030-01-03 16:00:00")
        repo.syncNow("2030-01-01", "2030-01-07")

        // The pull of the first week rebuilds that range's remote occurrences from the server: the
        // deleted one-off is gone, and the seven occurrences carry the server's new title even
        // though the series row keeps the local one.
        val inRange = titlesIn("2030-01-01", "2030-01-07")
        assertFalse("Lunch" in inRange)
        assertEquals(7, inRange.count { it == "Daily" })
        assertTrue("the unpushed local occurrence is kept", "Draft" in inRange)
        val kept = repo.getEvent(standupLocal.localId)!!
        assertEquals("a dirty event is not overwritten by the pull", "My standup", kept.title)
        assertTrue(kept.dirty)
        // The second range was not pulled again, so its three occurrences still show the old
        // title.
        assertEquals("outside the range nothing changes", listOf("Standup", "Standup", "Standup"), titlesIn("2030-01-08", "2030-01-20"))
    }

    @Test
    fun thisOnlyEditAndDeletePatchOneOccurrence() = runBlocking {
        // A daily series with three occurrences, pulled into local rows below.
        val yoga = seed("Yoga", "2030-02-01T07:00", freq = "daily", count = 3)
        repo.syncNow("2030-02-01", "2030-02-03")
        val series = db.calendarDao().getEventByRemoteId(yoga.id)!!

        // Addressed by server id and original start: the second occurrence moves an hour later and
        // gets a new title and location.
        assertTrue(repo.editOccurrenceThis(yoga.id, "2030-02-02 07:00:00", "Yoga outside", null, "physical", "Park",
            "2030-02-02 08:00:00", "2030-02-02 09:00:00"))
        // Cancels the third occurrence.
        assertTrue(repo.deleteOccurrenceThis(yoga.id, "2030-02-03 07:00:00"))

        val occs = repo.observeOccurrences("2030-02-01", "2030-02-03").first()
        // The expected result is the first occurrence unchanged, the second moved and the third
        // absent.
        assertEquals(listOf("2030-02-01 07:00:00" to "Yoga", "2030-02-02 08:00:00" to "Yoga outside"), occs.map { it.startAt to it.title })
        assertEquals("Park", occs[1].locationText)
        // Overrides do not rewrite or dirty the series row.
        assertEquals("the series row is untouched", series, repo.getEvent(series.localId))
        // Override keys are LocalDateTime; toString gives the ISO form matched below, and the
        // first occurrence has no override.
        val overrides = synchronized(server) { server.events.single().overrides.mapKeys { it.key.toString() } }
        assertEquals("Yoga outside", overrides["2030-02-02T07:00"]!!.title)
        assertTrue(overrides["2030-02-03T07:00"]!!.cancelled)
        assertNull(overrides["2030-02-01T07:00"])

        // Without an API "this only" changes are refused, not queued.
        currentApi = null
        // With no API the calls return false and nothing is kept to retry, so the local data and
        // the dirty set are unchanged.
        assertFalse(repo.editOccurrenceThis(yoga.id, "2030-02-01 07:00:00", "Nope", null, null, null,
            "2030-02-01 07:00:00", "2030-02-01 08:00:00"))
        assertFalse(repo.deleteOccurrenceThis(yoga.id, "2030-02-01 07:00:00"))
        assertEquals(occs, repo.observeOccurrences("2030-02-01", "2030-02-03").first())
        assertNotNull(repo.getEvent(series.localId))
        assertTrue(db.calendarDao().getDirtyEvents().isEmpty())
    }

    @Test
    fun changesMadeWhileAPushRunsAreNotLost() = runBlocking {
        // The hook runs once, after the real call has succeeded, which imitates a user change
        // landing while the response is on its way back.
        var during: (suspend () -> Unit)? = null
        currentApi = object : StodApi by api {
            override suspend fun calendarCreate(body: Map<String, Any?>): CalendarCreateResponse =
                api.calendarCreate(body).also { during?.invoke(); during = null }
            override suspend fun calendarSave(body: Map<String, Any?>): SimpleStatus =
                api.calendarSave(body).also { during?.invoke(); during = null }
        }
        // The edit keeps the same times and changes only the title.
        suspend fun edit(id: Long, title: String) = repo.updateSeriesEvent(id, title, "", "none", null,
            "2030-03-01 09:00:00", "2030-03-01 10:00:00", false, null, "none", 1, null, "never", null, null)

        // Edited while its create is in flight: the edit stays dirty and goes up next.
        val id = create("Plan", "2030-03-01 09:00:00", "2030-03-01 10:00:00")
        // The create succeeds on the server, yet the row stays dirty because the hook's edit came
        // after the request was sent.
        during = { edit(id, "Plan B") }
        repo.syncNow()
        assertTrue(repo.getEvent(id)!!.dirty)
        // Deleted while the series save is in flight: the delete is kept and goes up next.
        during = { repo.deleteEventSeries(id) }
        // This pass sends "Plan B" in the save; the hook's delete, which came after it, keeps the
        // tombstone for the next pass.
        repo.syncNow()
        assertEquals("Plan B", server.events.single().title)
        assertTrue(repo.getEvent(id)!!.deleted)
        // The third pass sends the delete, and then the local row is removed.
        repo.syncNow()
        assertTrue(server.events.isEmpty())
        assertNull(repo.getEvent(id))

        // Deleted while its create is in flight: the server's copy is deleted too.
        val draft = create("Draft", "2030-03-02 09:00:00", "2030-03-02 10:00:00")
        // A single ranged pass both creates the server copy and deletes it again, so neither the
        // server nor the range shows the draft.
        during = { repo.deleteEventSeries(draft) }
        repo.syncNow("2030-03-01", "2030-03-31")
        assertTrue(server.events.isEmpty())
        assertEquals(emptyList<String?>(), titlesIn("2030-03-01", "2030-03-31"))
    }
}
