/*
 * Checks the chat from a staff member's side, signing in through a link instead of as the owner.
 * The app starts signed out, and the test seeds a direct conversation between owner and staff
 * holding a text file sent by the owner. It also maps a sign-in token to the staff user. The app
 * then opens the link, enters Team Chat, opens the owner's conversation, downloads and opens the
 * file, and sends a reply whose sender the server records as the staff user.
 */
package com.nordetro.stodcloud.ui.chat

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.nordetro.stodcloud.MainActivity
import com.nordetro.stodcloud.appComposeRule
import com.nordetro.stodcloud.nextOpened
import com.nordetro.stodcloud.ServerRule
import com.nordetro.stodcloud.closeChat
import com.nordetro.stodcloud.server.Message
import com.nordetro.stodcloud.ui.login.openLink
import com.nordetro.stodcloud.waitForDescription
import com.nordetro.stodcloud.waitForText
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertArrayEquals
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 13–14 for a staff member: the same chat, authenticated with the staff chat token. */
@RunWith(RobolectricTestRunner::class)
class ChatStaffTest {
    /**
     * signIn = false leaves the app signed out, so the sign-in link decides who is using it.
     */
    @get:Rule(order = 0) val rule = ServerRule(signIn = false)
    @get:Rule(order = 1) val compose = appComposeRule(StandardTestDispatcher())

    /**
     * Runs after each test so the chat is closed before the next test starts.
     */
    @After
    fun closeChat() = compose.closeChat()

    @Test
    fun staffOpensTheOwnersFileAndReplies() {
        val server = rule.server
        val staff = server.addStaff("sam@example.com", "Sam Staff")
        val dm = server.dm(server.ownerChatUserId, staff)
        val minutes = "minutes of the meeting".toByteArray()
        synchronized(server) {
            // Posted by the owner into the direct conversation as a file message carrying its
            // bytes, so the staff member has something to download.
            server.messages += Message(server.newId(), dm.id, server.ownerChatUserId, "minutes.txt", "2026-01-05 09:00:00",
                "file", "minutes.txt", "text/plain", minutes)
            // The token carried in the link resolves to the staff user on the server.
            server.signInTokens["link-token"] = staff
        }
        openLink(compose, "${server.rootUrl}staff-login?token=link-token")
        compose.waitForText("Team Chat")
        compose.onNodeWithText("Team Chat").performClick()
        compose.waitForText("Owner")
        // Waits up to 10 seconds for the connecting state to end before the conversation is
        // opened.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Connecting…").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Owner").performClick()
        compose.waitForDescription("Attach file")

        // The download carries the staff member's X-Chat-Token, not the owner's Basic auth.
        compose.waitForText("minutes.txt")
        compose.onNodeWithText("minutes.txt").performClick()
        // The opened intent's content URI must read back exactly the seeded bytes, showing the
        // download worked while signed in as staff.
        val view = compose.nextOpened(rule.context, 10_000)
        assertArrayEquals(minutes, rule.context.contentResolver.openInputStream(view.data!!)!!.use { it.readBytes() })

        compose.onNode(hasSetTextAction()).performTextInput("Thanks")
        compose.onNodeWithContentDescription("Send").performClick()
        compose.waitForText("Thanks")
        // The last message with this body must have the staff user as its sender.
        assertEquals(staff, synchronized(server) { server.messages.last { it.body == "Thanks" }.senderId })
    }
}
