/*
 * Drives the signed-in owner dashboard end to end through the composed activity: it visits every
 * section and returns, signs out, and accepts or dismisses the update prompt. The server rule is
 * set up before the activity, and the server reports version code 2. Every test sees the update
 * dialog on launch, so each one either answers it or calls dismissUpdate before using the
 * dashboard. The sign-out test writes local rows straight into the Room database, then polls until
 * they are deleted, because the UI reaching the sign-in screen does not prove the wipe has
 * finished.
 */
package com.nordetro.stodcloud.ui.dashboard

import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.nordetro.stodcloud.MainActivity
import com.nordetro.stodcloud.appComposeRule
import com.nordetro.stodcloud.ServerRule
import com.nordetro.stodcloud.data.SessionManager
import com.nordetro.stodcloud.data.local.AppDatabase
import com.nordetro.stodcloud.data.local.CalendarEventEntity
import com.nordetro.stodcloud.data.local.NoteEntity
import com.nordetro.stodcloud.resolvesToMainActivity
import com.nordetro.stodcloud.waitForDescription
import com.nordetro.stodcloud.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 3 and 4: the owner dashboard's sections, sign-out and the update prompt. */
@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    /**
     * Order 0 makes this the outer rule, so the server and its version code 2 are in place before
     * the compose rule starts the activity.
     */
    @get:Rule(order = 0) val rule = ServerRule(appVersionCode = 2)
    @get:Rule(order = 1) val compose = appComposeRule()

    /**
     * Built from the server's own version name, so the text stays in step with whatever ServerRule
     * reports.
     */
    private val banner get() = "Version ${rule.server.appVersionName} is available"

    /**
     * Polls for up to 30 seconds until no node carries the description. This proves that a screen
     * has gone, not merely that another one has appeared.
     */
    private fun gone(description: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isEmpty() }

    /**
     * The update dialog covers the dashboard, so every test except the one about the dialog closes
     * it first through "Later".
     */
    private fun dismissUpdate() {
        compose.waitForText("Update available")
        compose.onNodeWithText("Later").performClick()
    }

    @Test
    fun opensEachSectionAndComesBack() {
        dismissUpdate()
        // Each pass starts on the dashboard, which shows "Sign out", and must end back there for
        // the next section to be found.
        Section.entries.forEach { section ->
            compose.waitForDescription("Sign out")
            // The dashboard scrolls, so a section further down may not be composed until the
            // scrollable node brings it into view.
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(section.label))
            // Requiring a click action picks the section's tappable entry rather than any other
            // node that only shows the same label.
            compose.onNode(hasClickAction() and hasText(section.label)).performClick()
            // Waiting for "Sign out" to vanish confirms the section screen replaced the dashboard
            // before its title is checked.
            gone("Sign out")
            compose.waitForText(section.label, substring = true)
            // Photos leaves for the dashboard by its Home button, the others by Back.
            compose.onNodeWithContentDescription(if (section == Section.PHOTOS) "Dashboard" else "Back").performClick()
        }
        // Confirms that the last section also returned to the dashboard.
        compose.waitForDescription("Sign out")
    }

    @Test
    fun signOutClearsSessionAndLocalNotesAndCalendar() {
        val db = AppDatabase.getInstance(rule.context)
        // Both rows are written before the UI acts, and the ids that upsert returns are used
        // afterwards to look the same rows up again.
        val (noteId, eventId) = runBlocking {
            db.noteDao().upsert(NoteEntity(title = "Local", content = "", pinned = false, updatedAt = 0)) to
                db.calendarDao().upsertEvent(CalendarEventEntity(title = "Local", description = null, locationType = null,
                    locationText = null, startAt = "2030-01-01 10:00:00", endAt = "2030-01-01 11:00:00", allDay = false,
                    recurrenceFreq = "none", recurrenceInterval = 1, recurrenceByday = null, recurrenceEndType = null,
                    recurrenceUntil = null, recurrenceCount = null, reminderMinutesBefore = null))
        }
        dismissUpdate()
        compose.waitForDescription("Sign out")
        compose.onNodeWithContentDescription("Sign out").performClick()
        compose.waitForText("Sign in")
        // The stored session must be cleared by the time the sign-in screen shows.
        assertFalse(SessionManager(rule.context).isLoggedIn)
        // Local notes and calendar events may be removed after the screen changes, so this polls
        // both lookups until each returns null.
        compose.waitUntil(30_000) {
            runBlocking { db.noteDao().getOne(noteId) == null && db.calendarDao().getEvent(eventId) == null }
        }
    }

    @Test
    fun newerVersionShowsDialogAndBannerAndUpdateOpensApk() {
        compose.waitForText("Update available")
        compose.waitForText(banner)
        compose.onNode(hasText("Update") and hasAnyAncestor(isDialog())).performClick()
        // Robolectric records the intent that the Update button started instead of opening another
        // app.
        val intent = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The APK address is the server root followed by downloads/stodcloud.apk.
        assertEquals("${rule.server.rootUrl}downloads/stodcloud.apk", intent.dataString)
        // Another app downloads it: the staff-link filter doesn't take other web addresses.
        assertFalse(resolvesToMainActivity(rule.context, intent.dataString!!))
        // Choosing Update also closes the dialog.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Update available").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun laterDismissesThePrompt() {
        dismissUpdate()
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Update available").fetchSemanticsNodes().isEmpty() }
        // After "Later", neither the dialog nor the version banner remains, and the dashboard is
        // usable.
        compose.onNodeWithText(banner).assertDoesNotExist()
        compose.onNodeWithContentDescription("Sign out").assertExists()
    }
}
