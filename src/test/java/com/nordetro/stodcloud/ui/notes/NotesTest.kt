/*
 * Tests notes, which are stored in the local database first and synced with the rule's server.
 * Each test starts with the local notes cleared, opens Notes from the dashboard, and works through
 * the list, the editor, search and swipe-to-delete. Results are checked both on screen and in the
 * server's notes list. Reads of the server go through serverHas, which holds the server's lock
 * while it polls. networkAvailable fires every registered connectivity callback, which prompts the
 * app to sync.
 */
package com.nordetro.stodcloud.ui.notes

import android.net.ConnectivityManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.nordetro.stodcloud.MainActivity
import com.nordetro.stodcloud.appComposeRule
import com.nordetro.stodcloud.ServerRule
import com.nordetro.stodcloud.StodCloudApplication
import com.nordetro.stodcloud.waitForDescription
import com.nordetro.stodcloud.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** Job 10: notes from the dashboard, offline-first and synced with the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class NotesTest {
    @get:Rule(order = 0) val rule = ServerRule()
    @get:Rule(order = 1) val compose = appComposeRule()

    private val server get() = rule.server

    /** The database outlives one test's Application under Robolectric: start each test without local notes. */
    @Before
    fun clearLocalNotes() = runBlocking { (rule.context as StodCloudApplication).notesRepository.clearAll() }

    private fun openNotes() {
        compose.waitForText("Notes")
        // Notes may sit below the visible part of the dashboard, so the list scrolls it into view
        // before the tap.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Notes"))
        compose.onNodeWithText("Notes").performClick()
        // The search field shows that the notes screen has opened.
        compose.waitForText("Search notes")
    }

    /** The network comes up: the Application's callback syncs. */
    private fun networkAvailable() {
        val cm = rule.context.getSystemService(ConnectivityManager::class.java)
        // Each callback registered with the shadowed ConnectivityManager receives onAvailable, as
        // though network 1 had connected.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
    }

    /**
     * Holding the server's lock while checking keeps these reads from overlapping with the server
     * changing its lists.
     */
    private fun serverHas(check: () -> Boolean) = compose.waitUntil(30_000) { synchronized(server) { check() } }

    /** A grid card: its texts merge into the clickable card. */
    private fun card(title: String) = compose.onNode(hasClickAction() and hasText(title))

    @Test
    fun createEditAndPinReachTheServer() {
        openNotes()
        compose.onNodeWithContentDescription("New note").performClick()
        compose.waitForText("Untitled Note")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Search notes")
        compose.waitForText("Untitled Note")
        // The new note is pushed at once; its unsynced mark goes when the server has it.
        serverHas { server.notes.size == 1 }
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("Not yet synced").fetchSemanticsNodes().isEmpty() }

        card("Untitled Note").performClick()
        // Waiting for Pin shows that the editor has opened before its fields are edited.
        compose.waitForDescription("Pin")
        compose.waitForText("Untitled Note")
        // The title is replaced, so "Untitled Note" does not remain in front of the new text.
        compose.onNodeWithText("Title").performTextReplacement("Groceries")
        compose.onNodeWithText("Content").performTextInput("milk, eggs")
        compose.onNodeWithContentDescription("Pin").performClick()
        compose.onNodeWithContentDescription("Back").performClick()

        compose.waitForText("Groceries")
        compose.waitForDescription("Pinned")
        // Polls until the server's only note carries the new title. The content and pinned state
        // are then read from that same note.
        serverHas { server.notes.singleOrNull()?.title == "Groceries" }
        val note = server.notes.single()
        assertEquals("milk, eggs", note.content)
        assertEquals(true, note.pinned)
    }

    @Test
    fun serverNotesArriveOnOpeningAndSearchNarrowsThem() {
        server.addNote("Apple pie", "cinnamon")
        server.addNote("Banana bread", "ripe bananas")
        server.addNote("Carrot cake", "apple sauce too")
        // Signed in, the screen syncs as it opens.
        openNotes()
        compose.waitForText("Banana bread")

        // "apple" matches Apple pie by its title and Carrot cake by its content "apple sauce too",
        // while Banana bread contains neither, which shows the match ignores case and searches
        // content too.
        compose.onNodeWithText("Search notes").performTextInput("apple")
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Banana bread").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Apple pie").assertExists()
        compose.onNodeWithText("Carrot cake").assertExists()

        compose.onNodeWithContentDescription("Clear search").performClick()
        compose.waitForText("Banana bread")
        compose.onNodeWithText("Apple pie").assertExists()
    }

    @Test
    fun deleteAsksThenRemovesHereAndOnTheServer() {
        server.addNote("Old list", "eggs")
        server.addNote("Keep me")
        openNotes()
        // Firing the connectivity callback starts a sync on top of the one that runs when the
        // screen opens.
        networkAvailable()
        compose.waitForText("Old list")

        // Swiping a card left asks for confirmation before anything is deleted.
        card("Old list").performTouchInput { swipeLeft() }
        compose.waitForText("Delete note?")
        compose.onNodeWithText("Cancel").performClick()
        // Cancel closes the dialog at once and leaves the note in place.
        compose.onNodeWithText("Delete note?").assertDoesNotExist()
        compose.onNodeWithText("Old list").assertExists()

        card("Old list").performTouchInput { swipeLeft() }
        compose.waitForText("Delete note?")
        compose.onNodeWithText("Delete").performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Old list").fetchSemanticsNodes().isEmpty() }
        // After the deletion, the server holds only "Keep me".
        serverHas { server.notes.map { it.title } == listOf("Keep me") }
        compose.onNodeWithText("Keep me").assertExists()
    }
}
