/*
 * Shows the staff login view by setting the showStaffLogin state to true.
 */
package com.nordetro.stodcloud

import androidx.compose.runtime.MutableState

private class ShowStaffLoginAction(
        private val showStaffLogin: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showStaffLogin.value = true
    }
}
