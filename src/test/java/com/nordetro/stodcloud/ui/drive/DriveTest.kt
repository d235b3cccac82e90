/*
 * Exercises Drive from the dashboard against the rule's server. The tests seed folders and files,
 * then move through the screens by tapping names and breadcrumbs, creating folders, uploading,
 * downloading and deleting. Afterwards they check the server's lists. Uploads are delivered as an
 * activity result to the document picker request. Downloads are checked through the file saved
 * under the cache and the VIEW intent that opens it. The gone helper waits for text to disappear,
 * which proves a folder view or dialog was really replaced.
 */
package com.nordetro.stodcloud.ui.drive

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.nordetro.stodcloud.MainActivity
import com.nordetro.stodcloud.appComposeRule
import com.nordetro.stodcloud.nextOpened
import com.nordetro.stodcloud.ServerRule
import com.nordetro.stodcloud.waitForText
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 7: Drive, from the dashboard against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class DriveTest {
    @get:Rule(order = 0) val rule = ServerRule()
    @get:Rule(order = 1) val compose = appComposeRule()

    private val server get() = rule.server

    private fun openDrive(waitFor: String) {
        compose.waitForText("Drive")
        compose.onNodeWithText("Drive").performClick()
        compose.waitForText(waitFor)
    }

    private fun gone(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test
    fun opensNestedFoldersAndGoesBackByTheBreadcrumb() {
        // Builds Projects/2026/plan.txt, plus readme.txt at the root, so every level holds a
        // different name to wait for.
        val projects = server.addFolder("Projects")
        val year = server.addFolder("2026", projects.id)
        server.addFile("plan.txt", "p".toByteArray(), folderId = year.id)
        server.addFile("readme.txt", "r".toByteArray())
        openDrive("readme.txt")
        compose.onNodeWithText("Projects").performClick()
        compose.waitForText("2026")
        // readme.txt disappearing shows the list now holds only the folder's contents, not the
        // root together with the folder.
        gone("readme.txt")
        compose.onNodeWithText("2026").performClick()
        compose.waitForText("plan.txt")
        // This "Projects" is the breadcrumb entry, because the folder row is no longer listed
        // inside 2026.
        compose.onNodeWithText("Projects").performClick()
        gone("plan.txt")
        compose.waitForText("2026")
        // "Drive" here is the breadcrumb root, which leads back to the top level.
        compose.onNodeWithText("Drive").performClick()
        compose.waitForText("readme.txt")
    }

    @Test
    fun newFolderIsCreatedAndABlankNameCreatesNothing() {
        openDrive("This folder is empty.")
        compose.onNodeWithContentDescription("New folder").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Invoices")
        compose.onNodeWithText("Create").performClick()
        compose.waitForText("Invoices")
        // A folder created at the top level has a null parentId.
        assertEquals(listOf("Invoices" to null), server.folders.map { it.name to it.parentId })

        compose.onNodeWithContentDescription("New folder").performClick()
        // The name holds only spaces, and the following checks show that it creates nothing.
        compose.onNode(hasSetTextAction()).performTextReplacement("   ")
        compose.onNodeWithText("Create").performClick()
        // The dialog with its "Folder name" field closes even though nothing was created.
        gone("Folder name")
        compose.waitForIdle()
        // waitForIdle lets any request settle before the count is checked, so a late folder
        // creation would still be caught.
        assertEquals(1, server.folders.size)
    }

    @Test
    fun uploadsPickedFilesIntoTheOpenFolderAndReportsAFailedOne() {
        val projects = server.addFolder("Projects")
        openDrive("Projects")
        compose.onNodeWithText("Projects").performClick()
        compose.waitForText("This folder is empty.")
        // The good file has content on disk, while missing.txt is never written, so reading it
        // fails.
        val good = File(rule.context.cacheDir, "notes.txt").apply { writeText("hello") }
        val missing = File(rule.context.cacheDir, "missing.txt")

        compose.onNodeWithContentDescription("Upload files").performClick()
        val shadow = shadowOf(compose.activity)
        // The upload button must have started an ACTION_OPEN_DOCUMENT request for a result.
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // Two URIs in one ClipData mimic a multiple selection from the picker.
        val clip = ClipData.newRawUri(null, Uri.fromFile(good)).apply { addItem(ClipData.Item(Uri.fromFile(missing))) }
        // Delivering RESULT_OK with the clip returns the selection to the screen that asked for
        // it.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })

        // The missing file's failure is reported in a dialog that has to be acknowledged.
        compose.waitForText("Upload failed", substring = true)
        compose.onNodeWithText("OK").performClick()
        compose.waitForText("notes.txt")
        // Only the readable file reaches the server, and it is stored in the folder that was open.
        val stored = server.files.single()
        assertEquals("notes.txt" to projects.id, stored.name to stored.folderId)
        assertArrayEquals("hello".toByteArray(), stored.bytes)
    }

    @Test
    fun tappingAFileOpensTheSavedDownloadInAChooser() {
        val bytes = "%PDF-1.4 report".toByteArray()
        server.addFile("report.pdf", bytes, "application/pdf")
        val gone = server.addFile("gone.txt", "x".toByteArray())
        openDrive("report.pdf")
        compose.onNodeWithText("report.pdf").performClick()
        val app = rule.context as Application
        // nextOpened returns the intent the app started after the download, which the following
        // checks expect to open the saved file.
        val view = compose.nextOpened(app)
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        // The file is shared through the app's FileProvider authority, not as a plain file URI.
        assertEquals("com.nordetro.stodcloud.fileprovider", view.data!!.authority)
        // The downloaded bytes are saved under cacheDir/downloads with the file's name.
        assertArrayEquals(bytes, File(app.cacheDir, "downloads/report.pdf").readBytes())

        // A file the server no longer has: an error status, reported without a chooser.
        server.files.remove(gone)
        compose.onNodeWithText("gone.txt").performClick()
        compose.waitForText("Download failed.")
        // After the failed download, no activity has been started.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun deletesAFileAndAFolderOnlyAfterConfirming() {
        val old = server.addFolder("Old")
        server.addFile("inner.txt", "i".toByteArray(), folderId = old.id)
        server.addFile("a.txt", "a".toByteArray())
        openDrive("a.txt")
        compose.onNodeWithContentDescription("Delete file").performClick()
        compose.waitForText("Delete this file?")
        compose.onNodeWithText("Cancel").performClick()
        gone("Delete this file?")
        // After Cancel, both files are still on the server.
        assertEquals(2, server.files.size)

        compose.onNodeWithContentDescription("Delete file").performClick()
        compose.onNodeWithText("Delete").performClick()
        gone("a.txt")
        // Only the top-level a.txt is deleted, and the file inside Old remains.
        assertEquals(listOf("inner.txt"), server.files.map { it.name })

        compose.onNodeWithContentDescription("Delete folder").performClick()
        compose.waitForText("Delete this folder?")
        compose.onNodeWithText("Delete").performClick()
        compose.waitForText("This folder is empty.")
        // Deleting the folder also removes inner.txt from the server.
        assertTrue(server.folders.isEmpty() && server.files.isEmpty())
    }
}
