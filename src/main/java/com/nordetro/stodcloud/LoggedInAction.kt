/*
 * Marks the user as logged in by setting shared Compose state true.
 */
package com.nordetro.stodcloud

import androidx.compose.runtime.MutableState

private class LoggedInAction(
        private val loggedIn: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        loggedIn.value = true
    }
}
