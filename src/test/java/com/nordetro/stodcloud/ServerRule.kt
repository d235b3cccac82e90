package com.nordetro.stodcloud

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.nordetro.stodcloud.data.SessionManager
import com.nordetro.stodcloud.server.StandInServer
import org.junit.rules.ExternalResource

const val OWNER = "owner"
const val OWNER_PASSWORD = "app-pass"

/**
 * Starts the stand-in server for one test and, with signIn, saves the owner's session the way the
 * sign-in screen does, before MainActivity starts. Put it before the compose rule:
 * `@get:Rule(order = 0) val server = ServerRule()`, `@get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()`.
 */
class ServerRule(private val signIn: Boolean = true, private val appVersionCode: Int = 1) : ExternalResource() {
    lateinit var server: StandInServer
    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        server = StandInServer(OWNER, OWNER_PASSWORD, appVersionCode = appVersionCode).start()
        val session = SessionManager(context)
        if (signIn) session.save(server.baseUrl, OWNER, OWNER_PASSWORD) else session.serverUrl = server.baseUrl
    }

    override fun after() = server.shutdown()
}

/** Waits (network and main looper) until a node with this text, or content description, exists. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 30_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForDescription(description: String, timeoutMs: Long = 30_000) =
    waitUntil(timeoutMs) { onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
