/*
 * Drives calls between the owner, who uses the real app UI, and staff members run in-process
 * without any UI. Each Staff registers an account and a chat token on the StandInServer, then
 * wires its own CallController to a chat socket opened by connectSocket. Call signals therefore go
 * out as JSON on that socket, and the controller's state shows what the staff side sees. Tests
 * click through the owner's screens with Compose, act for staff by calling the controller
 * directly, and wait for phases with compose.waitUntil. Teardown closes the owner's chat, the
 * coroutine scope and every staff socket, in that order.
 */
package com.nordetro.stodcloud.chat

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.MutableState
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.gson.Gson
import com.nordetro.stodcloud.MainActivity
import com.nordetro.stodcloud.appComposeRule
import com.nordetro.stodcloud.ServerRule
import com.nordetro.stodcloud.closeChat
import com.nordetro.stodcloud.network.ApiClient
import com.nordetro.stodcloud.ui.chat.connectSocket
import com.nordetro.stodcloud.waitForDescription
import com.nordetro.stodcloud.waitForText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.webrtc.VideoTrack

/**
 * Job 16: the owner calls in the app's chat; each staff member is their own client, the app's chat
 * socket code and a CallController signed in with a chat token against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CallTest {
    /**
     * Order 0 wraps the Compose rule, so the server is up before the activity starts.
     */
    @get:Rule(order = 0) val rule = ServerRule()
    @get:Rule(order = 1) val compose = appComposeRule(StandardTestDispatcher())

    private val server get() = rule.server
    private val app get() = rule.context as Application
    /**
     * SupervisorJob keeps one failed socket coroutine from cancelling the others;
     * Dispatchers.Default runs the staff sockets off the test thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Compared against the component class names of the started and stopped service intents
     * Robolectric records.
     */
    private val callService = CallForegroundService::class.java.name

    /** The staff clients have no UI: their socket state is kept out of Compose's snapshots. */
    private class Plain<T>(@Volatile override var value: T) : MutableState<T> {
        /**
         * Destructuring reads and writes the same volatile field, so the socket threads and the
         * test thread see each other's updates.
         */
        override fun component1() = value
        override fun component2(): (T) -> Unit = { value = it }
    }

    /**
     * Filled by each Staff's init, so stop() can close every staff socket even if a test fails
     * early.
     */
    private val staff = mutableListOf<Staff>()

    /**
     * Constructing a Staff blocks for up to ten seconds until its socket reports connected.
     */
    private inner class Staff(email: String, name: String) {
        // The returned id is used both to find the owner's DM and as the value of the chat token.
        val id = server.addStaff(email, name)
        val dm = server.dm(server.ownerChatUserId, id)
        // The email itself serves as the token: also registers it in server.chatTokens under the
        // server's lock, then hands the same string to createWithHeader.
        val api = ApiClient.createWithHeader(server.baseUrl, "X-Chat-Token", email.also { synchronized(server) { server.chatTokens[it] = id } })
        val calls = CallController(app)
        // Filled by onRemoteVideoTrack when the owner's video arrives.
        var remoteVideo: VideoTrack? = null
        // Read from calls.state on each access, so a polling loop always sees the current phase.
        val phase get() = calls.state.value.phase

        // sendSignal reads this at send time, so a signal sent while it is still null is dropped
        // by the safe call.
        private val socket = Plain<WebSocket?>(null)
        val connected = Plain(false)

        init {
            staff += this
            calls.sendSignal = { socket.value?.send(Gson().toJson(it)) }
            calls.onRemoteVideoTrack = { remoteVideo = it }
            // The remaining state holders are the ones connectSocket fills for a chat screen; this
            // client never reads them.
            connectSocket(scope, api, server.baseUrl, socket, OkHttpClient(), Gson(), mutableStateMapOf(), calls, connected,
                Plain(null), Plain(emptyList()), Plain(emptyList()), Plain(null))
            // Waits here so that no test starts a call before the socket is signed in.
            compose.waitUntil(10_000) { connected.value }
        }

        // runBlocking because startCall suspends; the call goes to the owner's chat user over the
        // shared DM.
        fun call(type: String) = runBlocking { calls.startCall(api, dm.id, server.ownerChatUserId, "Owner", type) }
        fun waitFor(phase: CallPhase) = compose.waitUntil(10_000) { this.phase == phase }
        // Code 1000 is the WebSocket normal-closure status.
        fun signOut() = socket.value?.close(1000, null)
    }

    /**
     * Both permissions are granted before every test; a test that needs one missing revokes it
     * itself.
     */
    @Before
    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)

    /** Closes the staff sockets while the test still runs, so no socket callback outlives it. */
    @After
    fun stop() {
        // The owner's chat is closed first and the scope cancelled before the staff sockets, so no
        // new socket work starts while they are closing.
        compose.closeChat()
        scope.cancel()
        staff.forEach { it.signOut() }
        compose.waitUntil(10_000) { staff.none { it.connected.value } }
    }

    /** Dashboard → Chat → the DM, once the owner's socket is signed in. */
    private fun openDm(name: String = "Sam Staff") {
        // Each step waits for the next screen's marker before clicking, because the UI updates
        // asynchronously.
        compose.waitForText("Chat")
        compose.onNodeWithText("Chat").performClick()
        compose.waitForDescription("New group")
        // Waiting for "Connecting…" to vanish makes sure the owner's socket is signed in before
        // the DM is opened.
        gone("Connecting…")
        compose.waitForText(name)
        compose.onNodeWithText(name).performClick()
        compose.waitForDescription("Audio call")
    }

    /**
     * Checks both text and content description, since a label can be shown either way.
     */
    private fun gone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() &&
            compose.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isEmpty()
    }

    /** What the node shows: the window drawn, cut to the node's bounds. */
    private fun pixels(description: String): IntArray {
        val r = compose.onNodeWithContentDescription(description).fetchSemanticsNode().boundsInWindow
        // boundsInWindow is in float pixels; toInt truncates it to whole pixels for getPixels.
        val (x, y, w, h) = listOf(r.left, r.top, r.width, r.height).map { it.toInt() }
        val view = compose.activity.window.decorView
        // Draws the whole decor view, then copies only the node's rectangle, with stride w so rows
        // are packed.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        return IntArray(w * h).also { bitmap.getPixels(it, 0, w, x, y, w, h) }
    }

    /**
     * generateSequence stops at the first null, so a call drains Robolectric's queue and later
     * calls see only intents added after it.
     */
    private fun services(next: () -> Intent?) = generateSequence(next).map { it.component?.className }.toList()

    @Test
    fun ownerCallsStaffWhoAcceptsThenOwnerEnds() {
        // With the camera denied, the service's type must leave out the camera bit (checked
        // below).
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA) // an audio call needs no camera
        val sam = Staff("sam@example.com", "Sam Staff")
        openDm()
        compose.onNodeWithContentDescription("Audio call").performClick()
        compose.waitForText("Calling Sam Staff…")
        sam.waitFor(CallPhase.INCOMING_RINGING)
        assertEquals("Owner" to "audio", sam.calls.state.value.let { it.otherName to it.callType })
        // This also drains the started-service queue, so the search below finds only services
        // started after the accept.
        assertFalse("no call service while ringing", callService in services { shadowOf(app).nextStartedService })

        runBlocking { sam.calls.accept(sam.api) }
        assertEquals(CallPhase.ACTIVE, sam.phase)
        gone("Calling Sam Staff…")
        compose.waitForDescription("End call")
        // first throws if the call service was never started, which fails the test.
        val started = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == callService }
        // The service's type asks for the camera only with its permission, which is needed to ask for it.
        val service = Robolectric.buildService(CallForegroundService::class.java, started).create().startCommand(0, 1).get()
        // A zero result means the camera bit is not set in the running service's type.
        assertEquals(0, service.foregroundServiceType and ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA)

        // Drains the stopped-service queue, so the final check counts only stops that follow End
        // call.
        services { shadowOf(app).nextStoppedService }
        compose.onNodeWithContentDescription("End call").performClick()
        sam.waitFor(CallPhase.IDLE)
        gone("End call")
        // Lets the pending stop run before the queue is read.
        compose.waitForIdle()
        assertTrue("call service stopped", callService in services { shadowOf(app).nextStoppedService })
    }

    @Test
    fun ownerRejectsAnIncomingCallAndAcceptsTheNext() {
        val sam = Staff("sam@example.com", "Sam Staff")
        openDm()
        // The staff member calls this time, so the owner gets the incoming-call UI with Accept and
        // Reject.
        sam.call("audio")
        compose.waitForText("Incoming audio call…")
        compose.onNodeWithText("Reject").performClick()
        sam.waitFor(CallPhase.IDLE)
        gone("Incoming audio call…")

        // A second call after the reject must ring again, which shows that rejecting left both
        // sides idle.
        sam.call("audio")
        compose.waitForText("Incoming audio call…")
        compose.onNodeWithText("Accept").performClick()
        sam.waitFor(CallPhase.ACTIVE)
        compose.waitForDescription("End call")
    }

    @Test
    fun secondInviteWhileBusyIsRejected() {
        val sam = Staff("sam@example.com", "Sam Staff")
        val kim = Staff("kim@example.com", "Kim Staff")
        openDm()
        compose.onNodeWithContentDescription("Audio call").performClick()
        sam.waitFor(CallPhase.INCOMING_RINGING)
        // The owner is already in a call, so the second caller's invite is refused and the caller
        // drops back to IDLE.
        kim.call("audio")
        kim.waitFor(CallPhase.IDLE)
        // The refusal must leave the owner's outgoing call and the first callee's ringing
        // untouched, with no Accept shown.
        compose.onNodeWithText("Calling Sam Staff…").assertExists()
        assertTrue(compose.onAllNodesWithText("Accept").fetchSemanticsNodes().isEmpty())
        assertEquals(CallPhase.INCOMING_RINGING, sam.phase)
    }

    @Test
    fun videoCallSendsVideoAndTheTogglesChangeState() {
        val cameras = app.getSystemService(CameraManager::class.java)
        // Adds a front-facing camera with id "1" so the video call has a device to capture from.
        shadowOf(cameras).addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        })
        val sam = Staff("sam@example.com", "Sam Staff")
        openDm()
        compose.onNodeWithContentDescription("Video call").performClick()
        sam.waitFor(CallPhase.INCOMING_RINGING)
        assertEquals("video", sam.calls.state.value.callType)
        runBlocking { sam.calls.accept(sam.api) }
        // accept has returned, so the owner's video track reached onRemoteVideoTrack during the
        // accept.
        assertEquals("video0", sam.remoteVideo?.id())
        gone("Calling Sam Staff…")

        val audio = compose.activity.getSystemService(AudioManager::class.java)!!
        assertTrue("a video call starts on the speaker", audio.isSpeakerphoneOn)
        // Each toggle must change how its own button is drawn; the loop compares the pixels before
        // and after each click.
        for (toggle in listOf("Toggle mic", "Toggle camera", "Toggle speaker")) {
            val before = pixels(toggle)
            compose.onNodeWithContentDescription(toggle).performClick()
            compose.waitUntil(10_000) { !pixels(toggle).contentEquals(before) }
        }
        // The third toggle turned the speaker off again.
        assertFalse(audio.isSpeakerphoneOn)
    }
}
