/*
 * Tests the documents list and the rich-text editor against the rule's server. A shadowed WebView
 * takes the place of the page script. The shadow cuts the editable HTML out of the loaded page,
 * hands it back to innerHTML reads, and records each script the editor sends. Tests edit the HTML
 * and inspect the recorded execCommand calls through the companion's shared state, which is reset
 * before every test. The server supplies documents, and holding its lock stalls its replies. The
 * Compose main clock is advanced by hand to drive autosave.
 */
package com.nordetro.stodcloud.ui.documents

import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.nordetro.stodcloud.MainActivity
import com.nordetro.stodcloud.appComposeRule
import com.nordetro.stodcloud.ServerRule
import com.nordetro.stodcloud.waitForText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * The browser engine's part of the editor: Robolectric runs no page script, so this keeps the
 * editor's HTML from the loaded page, lets the test "type" into it, answers innerHTML reads and
 * records the commands sent.
 */
@Implements(WebView::class)
class EditorEngineShadow : ShadowWebView() {
    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        // Keeps only the editor body. In a page containing
        // contenteditable="true"><p>x</p></div></body>, it takes the text after that marker and up
        // to the last </div>, giving <p>x</p>.
        html = data.orEmpty().substringAfter("contenteditable=\"true\">").substringBeforeLast("</div>")
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Every script is recorded, including ones that read values, so the tests filter for the
        // commands they care about.
        scripts += script
        // evaluateJavascript delivers its result as a JSON value, so the HTML is returned as a
        // quoted JSON string, and any other script gets a JSON null.
        callback?.onReceiveValue(if ("innerHTML" in script) JSONObject.quote(html) else "null")
    }

    /**
     * Robolectric creates the shadow instance, so the tests reach its state through the companion.
     * That state lasts across tests, which is why resetEngine clears it.
     */
    companion object {
        var html = ""
        val scripts = mutableListOf<String>()
    }
}

/** Job 9: documents, from the dashboard against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EditorEngineShadow::class])
class DocumentsTest {
    @get:Rule(order = 0) val rule = ServerRule()
    @get:Rule(order = 1) val compose = appComposeRule()

    private val server get() = rule.server

    @Before
    fun resetEngine() {
        EditorEngineShadow.html = ""
        EditorEngineShadow.scripts.clear()
    }

    private fun openDocuments(waitFor: String) {
        compose.waitForText("Documents")
        compose.onNodeWithText("Documents").performClick()
        compose.waitForText(waitFor)
    }

    private fun gone(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test
    fun createEditAndLeaveByBackSavesTitleAndContent() {
        openDocuments("No documents yet.")
        compose.onNodeWithContentDescription("New document").performClick()
        compose.waitForText("Untitled Document")
        // The Bold button appearing signals that the editor is ready for input and formatting.
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("Bold").fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextReplacement("Plan")
        // Stands in for the user typing into the editable area, because no page script runs here.
        EditorEngineShadow.html = "<p>Hello</p>"
        compose.onNodeWithContentDescription("Bold").performClick()
        compose.onNodeWithText("H1").performClick()
        // Bold sends execCommand with a null value, and H1 sends formatBlock with 'h1', in the
        // order the buttons were tapped.
        assertEquals(
            listOf("document.execCommand('bold', false, null);", "document.execCommand('formatBlock', false, 'h1');"),
            EditorEngineShadow.scripts.filter { "execCommand" in it },
        )

        // The server answers nothing while the test holds it: back must wait in the editor.
        synchronized(server) {
            // While this block holds the server's lock, the save cannot be answered, so the editor
            // must still be open straight after Back.
            compose.onNodeWithContentDescription("Back").performClick()
            compose.onNodeWithContentDescription("Bold").assertExists()
        }
        // Back leaves the editor only once the save is answered; the list then shows the title.
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("Bold").fetchSemanticsNodes().isEmpty() }
        compose.waitForText("Plan")
        // single() also asserts that the new document was created exactly once.
        val doc = server.documents.single()
        assertEquals("Plan" to "<p>Hello</p>", doc.title to doc.content)
    }

    @Test
    fun autosavesAChangeButNotAnUnchangedDocument() {
        val doc = server.addDocument("Memo", "<p>a</p>")
        openDocuments("Memo")
        compose.onNodeWithText("Memo").performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("Bold").fetchSemanticsNodes().isNotEmpty() }
        // updatedAt changes only when the server stores a save.
        val stamp = doc.updatedAt
        // A 4.5-second wait with no edit must not produce a save, so the stamp stays the same.
        compose.mainClock.advanceTimeBy(4_500)
        compose.waitForIdle()
        assertEquals(stamp, doc.updatedAt)

        EditorEngineShadow.html = "<p>b</p>"
        // Once the HTML differs, another 2.5 seconds of clock time is enough for autosave to send
        // it.
        compose.mainClock.advanceTimeBy(2_500)
        compose.waitForText("All changes saved")
        assertEquals("<p>b</p>", doc.content)
    }

    @Test
    fun deletesADocumentAfterConfirming() {
        server.addDocument("Keep")
        server.addDocument("Drop")
        openDocuments("Drop")
        // The list is newest first: Drop, then Keep.
        compose.onAllNodesWithContentDescription("Delete document")[0].performClick()
        compose.waitForText("Delete document?")
        compose.onNodeWithText("Delete").performClick()
        gone("Drop")
        assertEquals(listOf("Keep"), server.documents.map { it.title })
    }

    @Test
    fun aDocumentThatFailsToLoadShowsItsError() {
        val doc = server.addDocument("Lost")
        openDocuments("Lost")
        // The document is removed after the list shows it, so opening it asks the server for an id
        // that no longer exists.
        server.documents.remove(doc)
        compose.onNodeWithText("Lost").performClick()
        compose.waitForText("Document not found.")
    }
}
