/*
 * Test helpers for running MainActivity against a StandInServer. Before the activity starts,
 * ServerRule starts the server and seeds SessionManager. Afterwards it shuts the server down and
 * clears AppDatabase's static instance; forgetFileProviderRoots clears a FileProvider cache in the
 * same way. The ComposeTestRule extensions wait for text, descriptions or a chooser intent, and
 * closeChat removes the chat while the test's looper still runs.
 */
package com.nordetro.stodcloud

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.nordetro.stodcloud.data.SessionManager
import com.nordetro.stodcloud.data.local.AppDatabase
import com.nordetro.stodcloud.server.StandInServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * The credentials the server accepts and, with signIn, the ones saved in the session.
 */
const val OWNER = "owner"
const val OWNER_PASSWORD = "app-pass"

/**
 * Starts the stand-in server for one test and, with signIn, saves the owner's session the way the
 * sign-in screen does, before MainActivity starts. Put it before the compose rule:
 * `@get:Rule(order = 0) val server = ServerRule()`, `@get:Rule(order = 1) val compose = appComposeRule()`.
 */
class ServerRule(private val signIn: Boolean = true, private val appVersionCode: Int = 1) : ExternalResource() {
    /**
     * Set in before(); reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var server: StandInServer
    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        // Cleared first, so FileProvider builds its roots afresh for this test.
        forgetFileProviderRoots()
        server = StandInServer(OWNER, OWNER_PASSWORD, appVersionCode = appVersionCode).start()
        val session = SessionManager(context)
        // Without signIn, only the server URL is stored, so no credentials are saved for the app
        // to use.
        if (signIn) session.save(server.baseUrl, OWNER, OWNER_PASSWORD) else session.serverUrl = server.baseUrl
    }

    override fun after() {
        // Both steps undo state that would otherwise outlive this test.
        server.shutdown()
        forgetAppDatabase()
    }
}

/** AppDatabase keeps its instance in a static field, so the next test's app would still see this test's rows. */
fun forgetAppDatabase() = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

/** MainActivity's compose rule. Chat passes a StandardTestDispatcher, so its effects resume on the
 * main thread after a network call, as they do in the app. */
@OptIn(ExperimentalTestApi::class)
fun appComposeRule(effectContext: CoroutineContext = EmptyCoroutineContext) = createAndroidComposeRule<MainActivity>(effectContext)

/** FileProvider keeps its roots in a static cache, so a later test would still get the first test's folders. */
fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

/** Whether the package manager offers MainActivity for a VIEW of this link (the manifest's staff-link filter). */
fun resolvesToMainActivity(context: Context, link: String) =
    context.packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse(link)), 0)
        .any { it.activityInfo.name == MainActivity::class.java.name }

/** Waits (network and main looper) until a node with this text, or content description, exists. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 30_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/**
 * The same wait as waitForText, but matching content descriptions exactly, for icon-only nodes.
 */
fun ComposeTestRule.waitForDescription(description: String, timeoutMs: Long = 30_000) =
    waitUntil(timeoutMs) { onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }

/** The VIEW intent inside the next chooser the app starts; activities started before it are passed over. */
fun ComposeTestRule.nextOpened(context: Context, timeoutMs: Long = 30_000): Intent {
    var chooser: Intent? = null
    // Each poll takes one started activity off the queue, so non-chooser intents are consumed and
    // skipped; the wait fails after timeoutMs if no chooser appears.
    waitUntil(timeoutMs) {
        chooser = shadowOf(context as Application).nextStartedActivity
        chooser?.action == Intent.ACTION_CHOOSER
    }
    // getParcelableExtra(String) is deprecated from API 33, so the suppression keeps the older
    // call; the !! throws if the chooser carries no EXTRA_INTENT.
    @Suppress("DEPRECATION")
    return chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
}

/**
 * Leaves the chat while the test still runs and waits for its socket's close: the listener then
 * writes Compose state from OkHttp's thread, and a write that lands after the test's main looper is
 * gone leaves Compose waiting in the tests after it.
 */
fun AndroidComposeTestRule<*, MainActivity>.closeChat() {
    val closed = CountDownLatch(1)
    // OkHttp names its threads with this prefix, so the first Compose state write from one of them
    // opens the latch.
    val observer = Snapshot.registerGlobalWriteObserver { if (Thread.currentThread().name.startsWith("OkHttp")) closed.countDown() }
    // Replacing the content with an empty composable removes the chat from composition, which is
    // what leads to its socket closing.
    runOnUiThread { activity.setContent { } }
    waitForIdle()
    // Waits at most five seconds and ignores the result, so a missing write only delays the test.
    closed.await(5, TimeUnit.SECONDS)
    observer.dispose()
    // A second idle wait lets the main looper apply that last write before the test moves on.
    waitForIdle()
}
