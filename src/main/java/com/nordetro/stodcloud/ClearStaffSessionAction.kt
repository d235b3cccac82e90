/*
 * Ends a staff chat session by clearing the stored staff session, then marking staff as logged out
 * in shared Compose state.
 */
package com.nordetro.stodcloud

import androidx.compose.runtime.MutableState
import com.nordetro.stodcloud.data.StaffChatSession

internal class ClearStaffSessionAction(
        private val staffSession: StaffChatSession,
        private val staffLoggedIn: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        staffSession.clear()
        staffLoggedIn.value = false
    }
}
