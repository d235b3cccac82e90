/*
 * Exercises the calendar's Agenda, Day, Week and Month views and its event editor against a local
 * test server, creating, editing and deleting one-off and weekly events. Every view starts a sync
 * of its range when entered, and that sync is skipped while another runs. So enter waits for the
 * repository's sync lock to free, and seeOn re-enters a tab until the expected titles show. Lazy
 * lists compose only visible rows, so waitForRow finds rows by scrolling. Recurring edits are
 * checked on the very event object that was seeded, which the server changes in place.
 */
package com.nordetro.stodcloud.ui.calendar

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.nordetro.stodcloud.MainActivity
import com.nordetro.stodcloud.appComposeRule
import com.nordetro.stodcloud.ServerRule
import com.nordetro.stodcloud.StodCloudApplication
import com.nordetro.stodcloud.data.CalendarRepository
import com.nordetro.stodcloud.server.CalendarEvent
import com.nordetro.stodcloud.waitForDescription
import com.nordetro.stodcloud.waitForText
import java.time.LocalDate
import kotlinx.coroutines.sync.Mutex
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 11: calendar views and the event editor, from the dashboard against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class CalendarTest {
    @get:Rule(order = 0) val rule = ServerRule()
    @get:Rule(order = 1) val compose = appComposeRule()

    private val server get() = rule.server
    /**
     * Captured once per test, so a run that crosses midnight still compares against the day the
     * test started.
     */
    private val today = LocalDate.now()

    /** Seeded events show once the agenda's sync on entry is done; switching views earlier cancels it. */
    private fun openCalendar() {
        compose.waitForText("Drive")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Calendar"))
        compose.onNodeWithText("Calendar").performClick()
        compose.waitForText("Agenda")
    }

    /**
     * Adds a weekly event today from 18:00 to 19:00 to the server's list. The returned instance is
     * the stored one, so tests read its fields directly after edits.
     */
    private fun seedWeekly(title: String) = synchronized(server) {
        CalendarEvent(server.newId(), title, null, "none", null, today.atTime(18, 0), today.atTime(19, 0), freq = "weekly")
            .also { server.events += it }
    }

    /**
     * Polls for up to 30 seconds, taking the server's lock for each check so a list is never read
     * mid-update.
     */
    private fun serverHas(check: () -> Boolean) = compose.waitUntil(30_000) { synchronized(server) { check() } }

    /** Waits for [text], scrolling a lazy list to it: a list composes only the rows on screen. */
    private fun waitForRow(text: String, timeoutMs: Long = 30_000) = compose.waitUntil(timeoutMs) {
        // True once the row is composed, or once scrolling a list to it succeeds. Scrolling throws
        // when there is no scrollable list or no such item, and runCatching turns that into
        // another poll.
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() ||
            runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess
    }

    /** Opens [tab] and waits out the sync its view starts on entry (waitForIdle launches it). */
    private fun enter(tab: String) {
        compose.onNodeWithText(tab).performClick()
        compose.waitForIdle()
        // The repository's private syncMutex field is read by reflection, so renaming that field
        // makes this lookup throw. While the mutex is locked, a sync is in flight.
        val repo = (rule.context as StodCloudApplication).calendarRepository
        val lock = CalendarRepository::class.java.getDeclaredField("syncMutex").apply { isAccessible = true }.get(repo) as Mutex
        compose.waitUntil(30_000) { !lock.isLocked }
    }

    /**
     * Opens [tab] until [titles] show. A view syncs its range on entry, but that sync is skipped
     * while another sync runs (the editor's push, or the view left just before), so each view's
     * sync is waited out, and the tab is entered again when nothing came.
     */
    private fun seeOn(tab: String, vararg titles: String) {
        repeat(3) {
            // The other tab is entered first so the target tab is freshly entered and starts its
            // own sync; for Agenda, the other tab is Day.
            enter(if (tab == "Agenda") "Day" else "Agenda")
            enter(tab)
            // Three quick rounds of 3 seconds each come first. The final forEach uses the full
            // 30-second timeout and fails the test if a title never shows.
            if (runCatching { titles.forEach { waitForRow(it, timeoutMs = 3_000) } }.isSuccess) return
        }
        titles.forEach { waitForRow(it) }
    }

    private fun tapFirst(title: String, scope: String?) {
        waitForRow(title)
        // A recurring event shows several matching rows, so the first is taken. Scrolling is tried
        // and ignored on failure, because the row may not sit in a scrollable container.
        compose.onAllNodesWithText(title)[0].apply { runCatching { performScrollTo() } }.performClick()
        // The scope choice appears only for a recurring event, so a one-off tap passes null.
        if (scope != null) compose.onNodeWithText(scope).performClick()
        compose.waitForText("Save")
    }

    /** Saves and waits for the editor to close ("this only" edits return after the server's answer). */
    private fun saveEditor() {
        compose.onNodeWithText("Save").performClick()
        // Closing is detected by the Save button leaving the tree.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Save").fetchSemanticsNodes().isEmpty() }
    }

    private fun deleteInEditor() {
        compose.onNodeWithContentDescription("Delete event").performClick()
        compose.onNodeWithText("Delete").performClick()
        // Seeing the Agenda tab again means the editor closed after the delete.
        compose.waitForText("Agenda")
    }

    @Test
    fun oneOffAndWeeklyEventsShowInEveryView() {
        openCalendar()
        compose.onNodeWithContentDescription("New event").performClick()
        compose.onNodeWithText("Title").performTextReplacement("Dentist")
        saveEditor()

        compose.onNodeWithContentDescription("New event").performClick()
        // Chips first: a focused text field scrolls the form back to itself.
        compose.onNodeWithText("Weekly").performScrollTo().performClick()
        compose.onNodeWithText("Title").performTextReplacement("Standup")
        saveEditor()

        // Both saves are checked only once both have reached the server. The expected new-event
        // defaults are a start of today at 09:00 and a weekly series that never ends.
        serverHas { server.events.size == 2 }
        val dentist = server.events.single { it.title == "Dentist" }
        val standup = server.events.single { it.title == "Standup" }
        assertEquals("none", dentist.freq)
        assertEquals(today.atTime(9, 0), dentist.start)
        assertEquals("weekly", standup.freq)
        assertEquals("never", standup.endType)

        seeOn("Week", "Dentist", "Standup")
        seeOn("Day", "Dentist", "Standup")
        seeOn("Month", "Dentist", "Standup")
        seeOn("Agenda", "Dentist", "Standup")
    }

    @Test
    fun editingTheSeriesChangesEveryOccurrence() {
        val standup = seedWeekly("Standup")
        openCalendar()
        tapFirst("Standup", "Whole series")
        compose.waitForText("Standup")
        // Choosing After with 3 occurrences turns the end into a count, seen on the server as
        // endType "count" with count 3.
        compose.onNodeWithText("After").performScrollTo().performClick()
        compose.onNodeWithText("Occurrences").performTextReplacement("3")
        compose.onNodeWithText("Title").performTextReplacement("Team standup")
        saveEditor()

        serverHas { standup.title == "Team standup" }
        assertEquals("weekly", standup.freq)
        assertEquals("count", standup.endType)
        assertEquals(3, standup.count)
        seeOn("Agenda", "Team standup")
        // The old title must be gone from the agenda, meaning every occurrence took the new one.
        compose.onNodeWithText("Standup").assertDoesNotExist()
    }

    @Test
    fun editAndDeleteOnlyOneOccurrence() {
        val yoga = seedWeekly("Yoga")
        openCalendar()
        compose.waitForText("Yoga")
        // Day view shows only today, so the Yoga row tapped next is today's 18:00 occurrence.
        compose.onNodeWithText("Day").performClick()
        tapFirst("Yoga", "Only this occurrence")
        compose.onNodeWithText("Title").performTextReplacement("Yoga outdoors")
        saveEditor()
        compose.waitForText("Yoga outdoors")
        compose.onNodeWithText("Yoga").assertDoesNotExist()
        // A single-occurrence edit is stored as an override on the series, keyed by that
        // occurrence's start time, and leaves the series title unchanged.
        assertEquals("Yoga outdoors", yoga.overrides[today.atTime(18, 0)]?.title)
        assertEquals("the series keeps its title", "Yoga", yoga.title)

        // Seven steps forward land on the same weekday next week, where the series has its next
        // occurrence.
        repeat(7) { compose.onNodeWithContentDescription("Next day").performClick() }
        tapFirst("Yoga", "Only this occurrence")
        deleteInEditor()
        compose.waitForText("No events on this day.")
        // Deleting one occurrence marks that occurrence's override as cancelled instead of
        // removing the series.
        assertEquals(true, yoga.overrides[today.plusDays(7).atTime(18, 0)]?.cancelled)

        // The week after still has its occurrence.
        repeat(7) { compose.onNodeWithContentDescription("Next day").performClick() }
        compose.waitForText("Yoga")
        // Still one event: occurrence edits and deletions live inside the series.
        assertEquals(1, server.events.size)
    }

    @Test
    fun thisOnlyChangesThatFailKeepTheEditorOpen() {
        seedWeekly("Yoga")
        openCalendar()
        tapFirst("Yoga", "Only this occurrence")
        // Stopped after the editor opens, so only the save and delete requests fail.
        server.shutdown()
        compose.onNodeWithText("Title").performTextReplacement("Yoga outdoors")
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("Could not save this occurrence", substring = true)
        compose.onNodeWithContentDescription("Delete event").performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.waitForText("Could not delete this occurrence", substring = true)
        // The editor's title still shows, so both failures kept the editor open.
        compose.onNodeWithText("Edit this occurrence").assertExists()
    }

    @Test
    fun deletingTheSeriesRemovesEveryOccurrence() {
        seedWeekly("Yoga")
        openCalendar()
        compose.waitForText("Yoga")
        compose.onNodeWithText("Week").performClick()
        tapFirst("Yoga", "Whole series")
        compose.waitForText("Edit event")
        deleteInEditor()
        compose.onNodeWithText("Yoga").assertDoesNotExist()
        // Only the whole-series delete empties the server's event list, and the agenda's empty
        // text then confirms the UI agrees.
        serverHas { server.events.isEmpty() }
        seeOn("Agenda", "No upcoming events. Tap + to schedule one.")
    }
}
