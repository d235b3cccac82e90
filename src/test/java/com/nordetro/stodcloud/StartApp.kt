/*
 * Starts the app against a local StandInServer so its first screen can be inspected. A JUnit rule
 * starts the server with an owner account and one staff member, stores its URL in SessionManager
 * and shuts it down afterwards. The Compose rule then launches the activity, and the single test
 * prints the semantics tree and writes the window to a PNG. The rule order matters, because the
 * app must find the server URL already saved when its activity is created.
 */
package com.nordetro.stodcloud

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import com.nordetro.stodcloud.data.SessionManager
import com.nordetro.stodcloud.server.StandInServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (`mvn -q test -Dtest=StartApp`, not part of the test run): the stand-in server
 * on 127.0.0.1 with a sample owner and staff member, then MainActivity under Robolectric; prints
 * what the first screen holds and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartApp {
    private lateinit var server: StandInServer

    /**
     * Order 0 makes this rule wrap the Compose rule, so the server is running before the activity
     * launches and is shut down only after the activity is gone.
     */
    @get:Rule(order = 0) val serverRule = object : ExternalResource() {
        override fun before() {
            // The port comes from the stodcloud.port system property; if that is missing or is not
            // a number, 8080 is used.
            server = StandInServer(OWNER, OWNER_PASSWORD)
                .start(System.getProperty("stodcloud.port")?.toIntOrNull() ?: 8080)
            server.addStaff("staff@example.com", "Sam Staff")
            SessionManager(ApplicationProvider.getApplicationContext()).serverUrl = server.baseUrl
        }
        override fun after() = server.shutdown()
    }
    @get:Rule(order = 1) val compose = appComposeRule()

    @Test
    fun start() {
        compose.waitForIdle()
        println("Stand-in server: ${server.baseUrl} (owner $OWNER / $OWNER_PASSWORD, staff staff@example.com)")
        // Int.MAX_VALUE as the depth limit prints every node under every root.
        println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
        val view = compose.activity.window.decorView
        // The bitmap takes the decor view's laid-out size, which follows the screen qualifiers in
        // @Config.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshot.png").apply { parentFile?.mkdirs() }
        // PNG is lossless, so the quality argument has no effect; use closes the file even if
        // compress throws.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
