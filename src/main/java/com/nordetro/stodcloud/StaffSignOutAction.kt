/*
 * Sign-out callable for a staff chat session: it clears the session, then marks staff as logged
 * out and stores a message explaining the sign-out.
 */
package com.nordetro.stodcloud

import androidx.compose.runtime.MutableState
import com.nordetro.stodcloud.data.StaffChatSession

internal class StaffSignOutAction(
    private val staffSession: StaffChatSession,
    private val staffLoggedInState: MutableState<Boolean>,
    private val staffSignedOutMessageState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        staffSession.clear()
        setStaffLoggedIn(staffLoggedInState, false)
        // The message names both causes because this action receives no reason for the sign-out.
        setStaffSignedOutMessage(
            staffSignedOutMessageState,
            "You were signed out — this account signed in on another device, or your access was revoked.",
        )
    }
}
