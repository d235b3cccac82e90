/*
 * Covers the sign-in screen: its fields on launch, owner sign-in that succeeds, is refused, cannot
 * reach the server, or has an empty field, a staff member requesting a link by e-mail, and the
 * link signing them in. Each test starts signed out and reads the stored sessions afterwards to
 * confirm what was saved. openLink delivers a link to the running MainActivity as a VIEW intent,
 * and the other test files share it.
 */
package com.nordetro.stodcloud.ui.login

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.nordetro.stodcloud.MainActivity
import com.nordetro.stodcloud.appComposeRule
import com.nordetro.stodcloud.OWNER
import com.nordetro.stodcloud.OWNER_PASSWORD
import com.nordetro.stodcloud.ServerRule
import com.nordetro.stodcloud.data.SessionManager
import com.nordetro.stodcloud.data.StaffChatSession
import com.nordetro.stodcloud.resolvesToMainActivity
import com.nordetro.stodcloud.waitForDescription
import com.nordetro.stodcloud.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Jobs 1, 2 and 5: the start, owner sign-in, staff sign-in request and the staff link. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule(order = 0) val rule = ServerRule(signIn = false)
    @get:Rule(order = 1) val compose = appComposeRule()

    private val session get() = SessionManager(rule.context)

    /**
     * When the password is empty, that field is left untouched, so the form is submitted with it
     * empty.
     */
    private fun signIn(username: String, password: String) {
        compose.waitForText("Sign in")
        compose.onNodeWithText("Username").performTextInput(username)
        if (password.isNotEmpty()) compose.onNodeWithText("App password").performTextInput(password)
        compose.onNodeWithText("Sign in").performClick()
    }

    @Test
    fun launchShowsOwnerSignIn() {
        compose.waitForText("Sign in")
        listOf("Server URL", "Username", "App password", "Staff sign-in").forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun ownerSignInOpensDashboard() {
        signIn(OWNER, OWNER_PASSWORD)
        compose.waitForDescription("Sign out")
        assertTrue(session.isLoggedIn)
        assertEquals(OWNER, session.username)
        // The helper never types a server URL, so the saved URL matching baseUrl shows that the
        // field already held it.
        assertEquals(rule.server.baseUrl, session.serverUrl)
    }

    @Test
    fun refusedOrUnreachableServerShowsErrorAndSavesNothing() {
        signIn(OWNER, "wrong")
        compose.waitForText("Wrong username or app password.")
        assertFalse(session.isLoggedIn)

        compose.onNodeWithText("App password").performTextReplacement(OWNER_PASSWORD)
        // Nothing listens on port 1 of the loopback address, so the request fails with a
        // connection error rather than a refusal from the server.
        compose.onNodeWithText("Server URL").performTextReplacement("http://127.0.0.1:1/api/")
        compose.onNodeWithText("Sign in").performClick()
        compose.waitForText("Could not reach the server", substring = true)
        assertFalse(session.isLoggedIn)
    }

    @Test
    fun emptyFieldIsRefused() {
        signIn(OWNER, "")
        compose.waitForText("Enter the server URL, username and app password.")
        assertFalse(session.isLoggedIn)
    }

    @Test
    fun staffRequestsLinkAndTheLinkSignsIn() {
        rule.server.addStaff("sam@example.com", "Sam Staff")
        compose.waitForText("Staff sign-in")
        compose.onNodeWithText("Staff sign-in").performClick()
        compose.onNodeWithText("E-mail").performTextInput("sam@example.com")
        compose.onNodeWithText("Send sign-in link").performClick()
        compose.waitForText("A sign-in link was sent to sam@example.com.")
        // The server keeps the most recent link it would have sent by e-mail.
        val link = rule.server.lastSignInLink!!
        // The link reaches MainActivity at the server's root and under one folder.
        assertTrue(resolvesToMainActivity(rule.context, link))
        // The same link placed under a /cloud prefix must also open MainActivity.
        assertTrue(resolvesToMainActivity(rule.context, link.replace("/staff-login", "/cloud/staff-login")))

        openLink(compose, link)
        compose.waitForText("Welcome, Sam Staff")
        assertTrue(StaffChatSession(rule.context).isLoggedIn)
    }

    @Test
    fun badLinkTokenShowsItsError() {
        // The server never issued "nope", so it must reject the token.
        openLink(compose, "${rule.server.rootUrl}staff-login?token=nope")
        compose.waitForText("This sign-in link is invalid or has expired.")
        // The app stays on the sign-in screen, and no staff session is stored.
        compose.onNodeWithText("Sign in").assertExists()
        assertFalse(StaffChatSession(rule.context).isLoggedIn)
    }
}

/** The staff member taps the e-mailed link while the app is open: a VIEW intent to the running MainActivity. */
fun openLink(compose: androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, MainActivity>, link: String) {
    // onNewIntent has to run on the main thread, as it would when the system delivers a link to an
    // activity that is already running.
    compose.runOnUiThread {
        // onNewIntent is protected, so it is called by reflection with its Intent parameter type
        // given explicitly.
        ReflectionHelpers.callInstanceMethod<Unit>(compose.activity, "onNewIntent",
            ClassParameter.from(Intent::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))))
    }
}
