/*
 * Checks the staff dashboard after signing in by an e-mailed link: opening Team Chat and
 * returning, logging out, and being signed out when the server rejects the chat token. Before each
 * test, the setup registers a staff member and a link token on the server, delivers the link to
 * the running activity, and waits for the welcome text. Both tests finish on the sign-in screen
 * with the staff chat session cleared.
 */
package com.nordetro.stodcloud.ui.dashboard

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.nordetro.stodcloud.MainActivity
import com.nordetro.stodcloud.appComposeRule
import com.nordetro.stodcloud.ServerRule
import com.nordetro.stodcloud.data.StaffChatSession
import com.nordetro.stodcloud.ui.login.openLink
import com.nordetro.stodcloud.waitForDescription
import com.nordetro.stodcloud.waitForText
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 6: the staff dashboard, signed in by a sign-in link. */
@RunWith(RobolectricTestRunner::class)
class StaffDashboardTest {
    /**
     * signIn = false keeps the owner signed out, so the link alone decides which dashboard
     * appears.
     */
    @get:Rule(order = 0) val rule = ServerRule(signIn = false)
    @get:Rule(order = 1) val compose = appComposeRule()

    /**
     * Reads a fresh StaffChatSession each time, so the value reflects what is stored now.
     */
    private val staffSignedIn get() = StaffChatSession(rule.context).isLoggedIn

    @Before
    fun signInByLink() {
        val staffId = rule.server.addStaff("sam@example.com", "Sam Staff")
        // The server's maps are changed under its monitor, the same lock the other tests hold
        // while they read or block it.
        synchronized(rule.server) { rule.server.signInTokens["link-token"] = staffId }
        openLink(compose, "${rule.server.rootUrl}staff-login?token=link-token")
        compose.waitForText("Welcome, Sam Staff")
    }

    @Test
    fun opensChatAndSignsOut() {
        compose.onNodeWithText("Team Chat").performClick()
        compose.waitForText("Chat")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Welcome, Sam Staff")
        compose.onNodeWithContentDescription("Logout").performClick()
        compose.waitForText("Sign in")
        assertFalse(staffSignedIn)
    }

    @Test
    fun unauthorizedSignsStaffOutWithItsMessage() {
        // Clearing every chat token makes the server refuse the staff member's token on the next
        // chat request.
        synchronized(rule.server) { rule.server.chatTokens.clear() }
        compose.onNodeWithText("Team Chat").performClick()
        // The sign-out message is matched as a substring, so the rest of its wording may vary.
        compose.waitForText("You were signed out", substring = true)
        compose.waitForText("Sign in")
        assertFalse(staffSignedIn)
    }
}
