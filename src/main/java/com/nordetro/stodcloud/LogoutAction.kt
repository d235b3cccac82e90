/*
 * Logs the user out: it clears the session, wipes local notes and calendar data, and resets
 * loggedIn.
 */
package com.nordetro.stodcloud

import androidx.compose.runtime.MutableState
import com.nordetro.stodcloud.data.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LogoutAction(
        private val session: SessionManager,
        private val scope: CoroutineScope,
        private val app: StodCloudApplication,
        private val loggedIn: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        session.clear()
        // launch returns at once, so loggedIn becomes false before the wipe completes.
        scope.launch { ClearAllDataEffect(app)() }
        loggedIn.value = false
    }
}
