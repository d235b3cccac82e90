/*
 * Tests the owner's chat screens while a second client, acting as a staff member, talks to the
 * same local server over HTTP and the chat WebSocket. Each test adds the staff user first, seeds
 * channels and messages through the server, and opens the chat with openChat and openChannel. It
 * then checks both the UI and the server's state, the latter under the server's lock. The Staff
 * helper gets a socket ticket with a chat token, authenticates the socket and queues every frame
 * it receives, so tests can wait for a given frame type. File pickers, the microphone and the
 * media player are answered through Robolectric shadows.
 */
package com.nordetro.stodcloud.ui.chat

import android.Manifest
import android.app.Activity
import android.app.Application
import android.media.MediaRecorder
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.nordetro.stodcloud.MainActivity
import com.nordetro.stodcloud.appComposeRule
import com.nordetro.stodcloud.nextOpened
import com.nordetro.stodcloud.OWNER
import com.nordetro.stodcloud.OWNER_PASSWORD
import com.nordetro.stodcloud.ServerRule
import com.nordetro.stodcloud.closeChat
import com.nordetro.stodcloud.server.StandInServer
import com.nordetro.stodcloud.waitForDescription
import com.nordetro.stodcloud.waitForText
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import javax.imageio.ImageIO
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource

/**
 * Jobs 13–15: the owner's chat in the app; the other side, a staff member, talks to the stand-in
 * server over HTTP and the chat WebSocket as their own client would.
 */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule(order = 0) val rule = ServerRule()
    @get:Rule(order = 1) val compose = appComposeRule(StandardTestDispatcher())

    private val server get() = rule.server
    private val owner get() = server.ownerChatUserId
    /**
     * Set by addStaff before each test. Staff reads it when constructed, so a Staff must only be
     * created inside a test.
     */
    private var staff = 0

    /** The staff member's client: a WebSocket signed in with a chat token, keeping every frame it gets. */
    private inner class Staff {
        /**
         * Filled from OkHttp's socket thread and drained on the test thread, which is why the
         * queue is thread-safe.
         */
        val frames = LinkedBlockingQueue<JsonObject>()
        private val http = OkHttpClient()
        private val socket: WebSocket

        init {
            // Registers the token for the staff user, then calls the ticket endpoint with it in
            // X-Chat-Token. The ticket, not the token, is what authenticates the socket.
            synchronized(server) { server.chatTokens["staff-token"] = staff }
            val ticketCall = Request.Builder().url("${server.baseUrl}chat/ws_ticket.php").header("X-Chat-Token", "staff-token").build()
            val ticket = JsonParser.parseString(http.newCall(ticketCall).execute().body!!.string()).asJsonObject["ticket"].asString
            // The socket address is the server root with http turned into ws, followed by chat-ws.
            socket = http.newWebSocket(Request.Builder().url("${server.rootUrl.replace("http", "ws")}chat-ws").build(),
                object : WebSocketListener() {
                    override fun onMessage(webSocket: WebSocket, text: String) { frames += JsonParser.parseString(text).asJsonObject }
                })
            // The constructor waits for auth_ok, so a returned Staff is ready to send and receive.
            send("type" to "auth", "ticket" to ticket)
            next("auth_ok")
        }

        /**
         * The pairs become one JSON object; for example, send("type" to "auth", "ticket" to t)
         * sends an object with type auth and that ticket.
         */
        fun send(vararg fields: Pair<String, Any>) = socket.send(Gson().toJson(mapOf(*fields)))

        /** The next frame of this type; the app runs meanwhile. */
        fun next(type: String): JsonObject {
            var found: JsonObject? = null
            // Frames of other types are polled off and dropped, so a later call to next cannot
            // find a frame skipped here.
            compose.waitUntil(10_000) {
                while (found == null) {
                    val frame = frames.poll() ?: break
                    if (frame["type"].asString == type) found = frame
                }
                found != null
            }
            // waitUntil throws after 10 seconds, so this line runs only once a frame matched.
            return found!!
        }
    }

    @Before
    fun addStaff() {
        staff = server.addStaff("sam@example.com", "Sam Staff")
    }

    @After
    fun closeChat() = compose.closeChat()

    /** Dashboard → Chat, then waits for the channel list and the socket's auth_ok. */
    private fun openChat() {
        compose.waitForText("Chat")
        compose.onNodeWithText("Chat").performClick()
        compose.waitForDescription("New group")
        // The list counts as ready once the Connecting… text is gone, waited for up to 10 seconds.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Connecting…").fetchSemanticsNodes().isEmpty() }
    }

    /** Opens a channel and waits for its messages, the last of them [last]. */
    private fun openChannel(name: String, last: String) {
        compose.waitForText(name)
        compose.onNodeWithText(name).performClick()
        compose.waitForDescription("Attach file")
        compose.waitForText(last)
    }

    /**
     * Polls up to 10 seconds, taking the server's lock for each check.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { synchronized(server) { condition() } }

    @Test
    fun channelListOpensChannelAndMarksItRead() {
        val dm = server.dm(owner, staff)
        val hello = server.postMessage(staff, dm.id, "Hello owner")
        openChat()
        compose.waitForText("Hello owner") // last message under the channel name
        // "1" is the unread count shown with the channel; opening the channel must then move the
        // owner's read mark to that message's id.
        compose.waitForText("1") // unread count
        openChannel("Sam Staff", "Hello owner")
        compose.waitForDescription("Audio call")
        // Read marks are keyed by channel id and user, and hold the id of the last message read.
        waitFor { server.reads[dm.id to owner] == hello.id }
    }

    @Test
    fun textArrivesLiveAtTheOtherAndBack() {
        val dm = server.dm(owner, staff)
        server.postMessage(staff, dm.id, "Hello")
        val peer = Staff()
        openChat()
        openChannel("Sam Staff", "Hello")
        compose.onNode(hasSetTextAction()).performTextInput("Hi Sam")
        compose.onNodeWithContentDescription("Send").performClick()
        // The owner's message must reach the peer as a live frame with the owner as sender before
        // the test looks for it on screen.
        val got = peer.next("new_message")["message"].asJsonObject
        assertEquals("Hi Sam", got["body"].asString)
        assertEquals(owner, got["sender_id"].asInt)
        compose.waitForText("Hi Sam")

        // A message sent over the peer's socket must appear in the app without reopening the
        // channel.
        peer.send("type" to "send_message", "channel_id" to dm.id, "body" to "Hi back")
        compose.waitForText("Hi back")
    }

    @Test
    fun readTicksFollowTheOthersReadMark() {
        val dm = server.dm(owner, staff)
        val mine = server.postMessage(owner, dm.id, "Are you there?")
        val peer = Staff()
        openChat()
        openChannel("Sam Staff", "Are you there?")
        // The owner's own message first shows the Sent tick and no Read tick. The peer's mark_read
        // for that message then turns it to Read.
        compose.waitForDescription("Sent")
        assertTrue(compose.onAllNodesWithContentDescription("Read").fetchSemanticsNodes().isEmpty())
        peer.send("type" to "mark_read", "channel_id" to dm.id, "message_id" to mine.id)
        compose.waitForDescription("Read")
    }

    @Test
    fun droppedSocketIsReopenedAndDeliversAgain() {
        val dm = server.dm(owner, staff)
        openChat()
        // The server drops the app's socket.
        synchronized(server) { server.sockets.keys.toList() }.forEach { it.close(1001, "going away") }
        compose.waitForText("Connecting…")
        // The app waits before it reconnects with a fresh ticket; the test clock is moved on meanwhile.
        compose.waitUntil(10_000) {
            // Each poll moves the compose clock on by 500 ms, so the app's wait before
            // reconnecting passes without real time. The message posted afterwards proves the new
            // socket delivers.
            compose.mainClock.advanceTimeBy(500)
            compose.onAllNodesWithText("Connecting…").fetchSemanticsNodes().isEmpty()
        }
        server.postMessage(staff, dm.id, "Back online")
        compose.waitForText("Back online")
    }

    @Test
    fun newDirectMessageOpensTheConversation() {
        openChat()
        // With no channels seeded, the list starts empty.
        compose.waitForText("No conversations yet", substring = true)
        compose.onNodeWithContentDescription("New message").performClick()
        compose.waitForText("Sam Staff")
        compose.onNodeWithText("Sam Staff").performClick()
        compose.waitForDescription("Audio call")
        // Starting a direct message creates a DM channel whose members are exactly owner and
        // staff, and after Back it must be listed.
        waitFor { server.channels.any { it.isDm && it.memberIds.toSet() == setOf(owner, staff) } }
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Sam Staff")
    }

    @Test
    fun newGroupRefusesBlankNameThenCreatesIt() {
        openChat()
        compose.onNodeWithContentDescription("New group").performClick()
        compose.waitForText("Create")
        compose.onNodeWithText("Create").performClick()
        // waitForIdle lets the click be handled before the test checks that the dialog is still
        // open and no channel was created.
        compose.waitForIdle()
        compose.onNodeWithText("Create").assertExists() // dialog stays open
        assertTrue(synchronized(server) { server.channels.isEmpty() })

        compose.onNode(hasSetTextAction()).performTextInput("Team")
        compose.onNodeWithText("Sam Staff").performClick()
        compose.onNodeWithText("Create").performClick()
        waitFor { server.channels.any { !it.isDm && it.name == "Team" && it.memberIds.toSet() == setOf(owner, staff) } }
        compose.waitForDescription("Attach file")
        compose.waitForText("Team")
        // Unlike the direct conversation, a group has no Audio call action.
        assertTrue(compose.onAllNodesWithContentDescription("Audio call").fetchSemanticsNodes().isEmpty())
    }

    /** Taps Attach file and answers the picker with this file, served by the app's FileProvider (removed: gone by then). */
    private fun attach(name: String, bytes: ByteArray, removed: Boolean = false) {
        // The file lives under cacheDir/downloads/picked, which must be a path the app's
        // FileProvider serves, or getUriForFile throws.
        val file = File(rule.context.cacheDir, "downloads/picked/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        val uri = FileProvider.getUriForFile(rule.context, "com.nordetro.stodcloud.fileprovider", file)
        // Deleted after the URI is made, so the app receives a URI it cannot open.
        if (removed) file.delete()
        compose.onNodeWithContentDescription("Attach file").performClick()
        val shadow = shadowOf(compose.activity)
        // The app's picker request is taken from the shadow activity and answered with RESULT_OK
        // and the URI as data, as a picker would answer it.
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * Reads back, through the app's content resolver, the content an opened intent points to.
     */
    private fun opened(view: Intent): ByteArray =
        rule.context.contentResolver.openInputStream(view.data!!)!!.use { it.readBytes() }

    @Test
    fun fileAndImageAreSentAndOpened() {
        val dm = server.dm(owner, staff)
        server.postMessage(staff, dm.id, "Hello")
        val peer = Staff()
        openChat()
        openChannel("Sam Staff", "Hello")

        val text = "quarterly numbers".toByteArray()
        attach("report.txt", text)
        compose.waitForText("report.txt")
        // The file reaches the peer as a file message that keeps its original name, and opening it
        // in the app yields a text/plain view of the same bytes.
        val fileMsg = peer.next("new_message")["message"].asJsonObject
        assertEquals("file", fileMsg["type"].asString)
        assertEquals("report.txt", fileMsg["attachment_original_name"].asString)
        compose.onNodeWithText("report.txt").performClick()
        val fileView = compose.nextOpened(rule.context, 10_000)
        assertEquals("text/plain", fileView.type)
        assertArrayEquals(text, opened(fileView))

        // A real 4x4 PNG written by ImageIO, which the server must record as an image message.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        attach("photo.png", png)
        val imageMsg = peer.next("new_message")["message"].asJsonObject
        assertEquals("image", imageMsg["type"].asString)
        compose.waitForDescription("photo.png")
        compose.onNodeWithContentDescription("photo.png").performClick()
        val imageView = compose.nextOpened(rule.context, 10_000)
        assertEquals("image/png", imageView.type)
        assertTrue(opened(imageView).isNotEmpty())
        // The channel must hold exactly the seeded text, then the file, then the image, in that
        // order.
        assertEquals(listOf("text", "file", "image"), synchronized(server) { server.messages.filter { it.channelId == dm.id }.map { it.type } })

        // A picked file that can no longer be opened is reported, not sent.
        attach("gone.txt", text, removed = true)
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Could not read the selected file.")
        // The count staying at 3 after the error shows the unreadable pick was never sent.
        assertEquals(3, synchronized(server) { server.messages.count { it.channelId == dm.id } })
    }

    @Test
    @Config(shadows = [Microphone::class])
    fun voiceMessageIsRecordedSentAndPlayed() {
        val dm = server.dm(owner, staff)
        server.postMessage(staff, dm.id, "Hello")
        // Granted up front so recording starts without a permission prompt.
        shadowOf(rule.context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openChat()
        openChannel("Sam Staff", "Hello")

        compose.onNodeWithContentDescription("Record voice message").performClick()
        compose.waitForDescription("Stop recording")
        // The microphone is a device: write what it recorded into the recorder's output file.
        val audio = ByteArray(2048) { it.toByte() }
        // lastOutput is the path the recorder was given when it started, and the bytes written
        // there are what the app uploads when recording stops.
        File(Microphone.lastOutput!!).writeBytes(audio)
        compose.onNodeWithContentDescription("Stop recording").performClick()

        waitFor { server.messages.any { it.channelId == dm.id && it.type == "audio" } }
        val stored = synchronized(server) { server.messages.single { it.type == "audio" } }
        assertArrayEquals(audio, stored.attachmentBytes)
        // The duration is in whole seconds and at least 1, and the bubble label shows it; for
        // example, a duration of 2 gives "Voice message · 2s".
        assertTrue(stored.attachmentDuration!! >= 1)
        compose.waitForText("Voice message · ${stored.attachmentDuration}s")

        // The media player is a device too: describe the stream it is given, as the device would play it.
        val url = "${server.baseUrl}chat/download_attachment.php?message_id=${stored.id}"
        val auth = mapOf("Authorization" to Credentials.basic(OWNER, OWNER_PASSWORD))
        // The data source must match the URL and the owner's Basic auth header the app hands the
        // player. MediaInfo describes a 3000 ms stream with no preparation delay, so pressing play
        // reaches the Pause state.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(rule.context, Uri.parse(url), auth), ShadowMediaPlayer.MediaInfo(3000, 0))
        compose.onNodeWithContentDescription("Play voice message").performClick()
        compose.waitForDescription("Pause")

        // Leaving the conversation mid-recording frees the microphone.
        compose.onNodeWithContentDescription("Record voice message").performClick()
        compose.waitForDescription("Stop recording")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForDescription("New group")
        // Going back while recording must leave the last recorder in the released state.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, Microphone.last!!.state)
    }

    @Test
    fun pushTokenIsStoredOnTheServer() {
        openChat()
        // By the time the chat opens, the app must have stored a non-blank push token for the
        // owner's chat user.
        waitFor { server.pushTokens.any { it.chatUserId == owner && it.token.isNotBlank() } }
    }
}

/** The recorder as the test sees it: the last one started, and where it was asked to write. */
@Implements(MediaRecorder::class)
class Microphone : ShadowMediaRecorder() {
    /**
     * Runs the normal start, then records this recorder and its output path, so a test can write
     * audio into that file and check the recorder's state later.
     */
    @Implementation
    override fun start() {
        super.start()
        lastOutput = outputPath
        last = this
    }

    companion object {
        /**
         * Companion fields are shared by every test in the process and keep their values until the
         * next start overwrites them.
         */
        var lastOutput: String? = null
        var last: Microphone? = null
    }
}
