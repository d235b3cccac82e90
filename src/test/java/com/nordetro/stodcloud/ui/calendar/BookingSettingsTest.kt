/*
 * Drives the app's booking-settings screen end to end against a local test server, reached from
 * the dashboard through the Calendar screen's More menu. Each test seeds server state under the
 * server's lock, opens the screen with openBooking, edits fields through the UI and saves. It then
 * reads the server's fields back to prove the round trip. The server rule is ordered before the
 * compose rule, and the tests also cover a refused slug, a failed load that keeps Save disabled,
 * and copying and sharing the resulting link.
 */
package com.nordetro.stodcloud.ui.calendar

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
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
import com.nordetro.stodcloud.server.AvailabilityOverride
import com.nordetro.stodcloud.server.AvailabilityRule
import com.nordetro.stodcloud.waitForText
import java.time.LocalDate
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 12: booking settings, from the Calendar menu against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class BookingSettingsTest {
    /**
     * Order 0 makes this the outer rule, so the server is set up before the activity launches and
     * torn down after it.
     */
    @get:Rule(order = 0) val rule = ServerRule()
    @get:Rule(order = 1) val compose = appComposeRule()

    private val server get() = rule.server

    /**
     * Marks booking as configured with a known slug and a 45-minute duration, the values the load
     * assertions expect. It takes the same server lock as every other server access in these
     * tests.
     */
    private fun seedSettings() = synchronized(server) {
        server.booking.apply { configured = true; bookingLinkSlug = "owner-meet"; meetingDurationMinutes = 45 }
    }

    /**
     * beforeOpening runs after the Calendar screen is open but before the settings screen loads,
     * so a test can break the server for the settings load alone. The final wait for the heading
     * means the screen has composed, not that its data arrived.
     */
    private fun openBooking(beforeOpening: () -> Unit = {}) {
        compose.waitForText("Drive")
        // The dashboard is a scrolling list, so Calendar is scrolled into composition before it
        // can be clicked.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Calendar"))
        compose.onNodeWithText("Calendar").performClick()
        beforeOpening()
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Booking settings").performClick()
        compose.waitForText("Your booking link")
    }

    /**
     * expect is matched as a substring, so one helper serves both the short success text and the
     * longer validation message.
     */
    private fun save(expect: String) {
        compose.onNodeWithText("Save").performScrollTo().performClick()
        compose.waitForText(expect, substring = true)
    }

    /**
     * Toggles are picked by their index among all toggleable nodes in screen order, so adding or
     * moving a switch on this screen shifts every index the tests use.
     */
    private fun switchAt(index: Int) = compose.onAllNodes(isToggleable())[index].performScrollTo().performClick()

    @Test
    fun loadChangeSaveCopyAndShare() {
        seedSettings()
        openBooking()
        compose.onNodeWithText("Link name (URL slug)").assertTextContains("owner-meet")
        compose.onNodeWithText("Duration (minutes)").assertTextContains("45")

        // Mixed case is entered on purpose: the server check below expects the slug stored in
        // lower case, so "Team-Meet" becomes "team-meet".
        compose.onNodeWithText("Link name (URL slug)").performTextReplacement("Team-Meet")
        compose.onNodeWithText("Duration (minutes)").performTextReplacement("60")
        compose.onNodeWithText("Buffer around meetings (minutes)").performTextReplacement("10")
        save("Saved.")
        synchronized(server) {
            assertEquals("team-meet", server.booking.bookingLinkSlug)
            assertEquals(60, server.booking.meetingDurationMinutes)
            assertEquals(10, server.booking.bufferMinutes)
        }

        // The link shown and copied is the server base URL, then book.php, with the saved slug as
        // the u parameter.
        val link = "${server.baseUrl}book.php?u=team-meet"
        compose.onNodeWithText(link).assertExists()
        compose.onNodeWithText("Copy").performScrollTo().performClick()
        // The clipboard's first item must equal the displayed link exactly.
        val clipboard = compose.activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals(link, clipboard.primaryClip!!.getItemAt(0).text.toString())
        compose.onNodeWithText("Share").performScrollTo().performClick()
        // Share starts a chooser, not the send intent itself. The send intent is nested in the
        // chooser's EXTRA_INTENT, and its text only has to end with the link, so leading wording
        // is allowed.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(link))
    }

    @Test
    fun invalidSlugIsRefused() {
        seedSettings()
        openBooking()
        // The space and "!" make the slug invalid. After the refusal, the server must still hold
        // the seeded slug and duration, so nothing was sent.
        compose.onNodeWithText("Link name (URL slug)").performTextReplacement("my link!")
        compose.onNodeWithText("Duration (minutes)").performTextReplacement("60")
        save("Link must be 3-60 characters")
        compose.onNodeWithText("Saved.").assertDoesNotExist()
        synchronized(server) {
            assertEquals("owner-meet", server.booking.bookingLinkSlug)
            assertEquals(45, server.booking.meetingDurationMinutes)
        }
    }

    @Test
    fun afterAFailedLoadSaveStaysOff() {
        seedSettings()
        // The server is shut down only after Calendar has opened, so the dashboard and calendar
        // load normally and only the settings load fails.
        openBooking { server.shutdown() }
        compose.waitForText("Could not load booking settings", substring = true)
        compose.onNodeWithText("Save").performScrollTo().assertIsNotEnabled()
    }

    @Test
    fun weeklyHoursAndOverridesRoundTrip() {
        // Ten days ahead keeps the blocked date in the future whatever day the test runs.
        val blockedDay = LocalDate.now().plusDays(10)
        synchronized(server) {
            seedSettings()
            // Weekday 2 is shown as Tuesday, and weekday 1 appears as Monday in the assertion
            // below.
            server.availabilityRules += AvailabilityRule(2, LocalTime.of(9, 0), LocalTime.of(12, 0))
            server.availabilityOverrides += AvailabilityOverride(blockedDay, true, null, null)
        }
        openBooking()
        compose.onNodeWithText("Tuesday start").assertTextContains("09:00")
        compose.onNodeWithText("Tuesday end").assertTextContains("12:00")
        compose.onNodeWithText("Date").assertTextContains(blockedDay.toString())
        compose.onNodeWithText("Blocked (unavailable all day)").assertExists()

        // Index 1 turns Monday on. Index 7 is the seeded override's blocked switch, and turning it
        // off makes that override a window with Start and End times.
        switchAt(1) // Monday on
        compose.onNodeWithText("Monday start").performScrollTo().performTextReplacement("10:00")
        compose.onNodeWithText("Monday end").performScrollTo().performTextReplacement("14:30")
        switchAt(7) // the seeded override becomes an extra window
        compose.onNodeWithText("Start").performScrollTo().performTextReplacement("08:00")
        compose.onNodeWithText("End").performScrollTo().performTextReplacement("11:00")
        // The added override is saved as a blocked day tomorrow, as the first expected override
        // below shows, so the server ends up with two overrides.
        compose.onNodeWithText("+ Add").performScrollTo().performClick()
        save("Saved.")

        synchronized(server) {
            // Both lists are sorted before comparing, so the order the server stores them in does
            // not matter.
            assertEquals(
                listOf(AvailabilityRule(1, LocalTime.of(10, 0), LocalTime.of(14, 30)), AvailabilityRule(2, LocalTime.of(9, 0), LocalTime.of(12, 0))),
                server.availabilityRules.sortedBy { it.weekday },
            )
            assertEquals(
                listOf(
                    AvailabilityOverride(LocalDate.now().plusDays(1), true, null, null),
                    AvailabilityOverride(blockedDay, false, LocalTime.of(8, 0), LocalTime.of(11, 0)),
                ),
                server.availabilityOverrides.sortedBy { it.date },
            )
        }

        // Reopened, the screen shows what the server holds.
        compose.onNodeWithContentDescription("Back").performClick()
        // Reopening loads again from the server, so the values seen here prove what was saved, not
        // what stayed in the form.
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Booking settings").performClick()
        compose.waitForText("Monday start")
        compose.onNodeWithText("Monday start").assertTextContains("10:00")
        compose.onNodeWithText("Monday end").assertTextContains("14:30")
        compose.onNodeWithText("Start").assertTextContains("08:00")
        // Two Date fields mean both overrides came back.
        assertEquals(2, compose.onAllNodesWithText("Date").fetchSemanticsNodes().size)
    }
}
