package com.nordetro.stodcloud.ui.photos

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.nordetro.stodcloud.MainActivity
import com.nordetro.stodcloud.appComposeRule
import com.nordetro.stodcloud.nextOpened
import com.nordetro.stodcloud.ServerRule
import com.nordetro.stodcloud.server.PhotoAlbum
import com.nordetro.stodcloud.waitForDescription
import com.nordetro.stodcloud.waitForText
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 8: photos and albums, from the dashboard against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class PhotosTest {
    @get:Rule(order = 0) val rule = ServerRule()
    @get:Rule(order = 1) val compose = appComposeRule(StandardTestDispatcher())

    /**
     * A getter, so rule.server is read at each use and not once while the test instance is built,
     * before any rule has run.
     */
    private val server get() = rule.server
    /**
     * The same bytes back every seeded and picked photo, so the download test can compare the
     * saved bytes with this array.
     */
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 1, 2, 3)

    private fun openPhotos() {
        compose.waitForText("Photos")
        compose.onNodeWithText("Photos").performClick()
        compose.waitForText("📷 Photos")
    }

    /**
     * Passing image/png makes the stored file count as a photo, since the server lists only image/
     * mimes as photos; the returned StoredFile gives tests its id.
     */
    private fun seedPhoto(name: String) = server.addFile(name, png, "image/png")

    /**
     * Every album is named Trips; its photoIds list is the one the server changes, so tests can
     * assert on it without a fetch.
     */
    private fun seedAlbum(vararg photoIds: Int) =
        PhotoAlbum(server.newId(), "Trips", "2026-01-01 00:00:00", photoIds.toMutableList()).also { server.albums += it }

    /** Taps Add photos and answers the document picker with these files. */
    private fun pick(vararg files: File) {
        compose.onNodeWithContentDescription("Add photos").performClick()
        val shadow = shadowOf(compose.activity)
        // Reads the activity the tap started for a result, which is where the picker's answer has
        // to be delivered.
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        val uris = files.map { Uri.fromFile(it) }
        // The first uri builds the clip and the rest are added as items, so calling pick with no
        // files fails at uris[0].
        val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        // Delivers RESULT_OK with clip data, the way a multi-select picker answers.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
    }

    private fun cacheFile(name: String) = File(rule.context.cacheDir, name)

    private fun openViewer(name: String, action: String) {
        compose.waitForDescription(name)
        // More than one node may carry the photo's name, so the first is tapped; the action button
        // appearing marks the viewer as open.
        compose.onAllNodesWithContentDescription(name)[0].performClick()
        compose.waitForDescription(action)
    }

    @Test
    fun uploadTwoPickedPhotosShowsThem() {
        openPhotos()
        compose.waitForText("No photos yet.")
        pick(cacheFile("beach.png").apply { writeBytes(png) }, cacheFile("hills.png").apply { writeBytes(png) })
        compose.waitForDescription("beach.png")
        compose.waitForDescription("hills.png")
        // Sorted, since the test does not fix the upload order.
        assertEquals(listOf("beach.png", "hills.png"), server.files.map { it.name }.sorted())
        assertTrue(server.files.all { it.mime == "image/png" })
    }

    @Test
    fun uploadCountsFailedPhotosAndShowsTheRest() {
        openPhotos()
        // missing.png is never written, so its upload fails and the status counts 1 of 2.
        pick(cacheFile("beach.png").apply { writeBytes(png) }, cacheFile("missing.png"))
        compose.waitForText("Uploaded 1 of 2 (some failed)")
        compose.waitForDescription("beach.png")
        assertEquals(listOf("beach.png"), server.files.map { it.name })
    }

    @Test
    fun viewerDownloadOpensTheSavedFileInAChooser() {
        seedPhoto("beach.png")
        openPhotos()
        openViewer("beach.png", "Download")
        compose.onNodeWithContentDescription("Download").performClick()
        val app = rule.context as Application
        val view = compose.nextOpened(app)
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("image/png", view.type)
        // The saved file is shared through the app's FileProvider as a content uri.
        assertEquals("com.nordetro.stodcloud.fileprovider", view.data!!.authority)
        // The download lands in cacheDir/downloads under the photo's name with its bytes
        // unchanged.
        assertArrayEquals(png, File(app.cacheDir, "downloads/beach.png").readBytes())
    }

    @Test
    fun deleteInViewerDeletesThePhotoShown() {
        seedPhoto("beach.png")
        seedPhoto("hills.png")
        openPhotos()
        // The list is newest first, so beach.png is the viewer's second page.
        openViewer("beach.png", "Delete")
        compose.onNodeWithContentDescription("Delete").performClick()
        // The Delete button vanishing means the viewer has closed.
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("Delete").fetchSemanticsNodes().isEmpty() }
        compose.waitForDescription("hills.png")
        assertTrue(compose.onAllNodesWithContentDescription("beach.png").fetchSemanticsNodes().isEmpty())
        assertEquals(listOf("hills.png"), server.files.map { it.name })
    }

    @Test
    fun createAlbumIgnoresBlankNameThenOpensTheNewAlbum() {
        openPhotos()
        compose.onNodeWithText("Albums").performClick()
        compose.waitForText("No albums yet.")
        compose.onNodeWithContentDescription("New album").performClick()
        // A name of only spaces must be refused: the dialog stays open and no album is stored.
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        compose.onNodeWithText("Create").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("New album").assertExists()
        assertTrue(server.albums.isEmpty())

        // Replacement, not input, so the spaces typed before are not kept in the name.
        compose.onNode(hasSetTextAction()).performTextReplacement("Trips")
        compose.onNodeWithText("Create").performClick()
        compose.waitForText("0 photos")
        assertEquals(listOf("Trips"), server.albums.map { it.name })
        compose.onNodeWithText("Trips").performClick()
        compose.waitForText("📚 Trips")
        compose.waitForText("No photos yet.")
        compose.onNodeWithContentDescription("Back to albums").performClick()
        compose.waitForText("0 photos")
    }

    @Test
    fun addPhotoToAlbumFromViewer() {
        val photo = seedPhoto("beach.png")
        val album = seedAlbum()
        openPhotos()
        openViewer("beach.png", "Album")
        compose.onNodeWithContentDescription("Album").performClick()
        compose.waitForText("Trips")
        compose.onNodeWithText("Trips").performClick()
        compose.waitForText("Added to Trips.")
        // album is the server's own object, so this sees the change with no reload.
        assertEquals(listOf(photo.id), album.photoIds)

        // Offline, the picker reports that the album list could not be loaded.
        compose.onNodeWithText("OK").performClick()
        server.shutdown()
        compose.onNodeWithContentDescription("Album").performClick()
        compose.waitForText("Failed to load albums", substring = true)
    }

    @Test
    fun removePhotoFromOpenAlbumKeepsTheFile() {
        // The album holds the seeded photo's id, so the albums list reads 1 photos.
        val album = seedAlbum(seedPhoto("beach.png").id)
        openPhotos()
        compose.onNodeWithText("Albums").performClick()
        compose.waitForText("1 photos")
        compose.onNodeWithText("Trips").performClick()
        compose.waitForText("📚 Trips")
        openViewer("beach.png", "Remove")
        compose.onNodeWithContentDescription("Remove").performClick()
        compose.waitForText("No photos yet.")
        assertTrue(album.photoIds.isEmpty())
        // Removing from an album only edits photoIds; the file itself stays on the server.
        assertEquals(listOf("beach.png"), server.files.map { it.name })
    }
}
