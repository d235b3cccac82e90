/*
 * Hides the staff login view by setting the shared showStaffLogin state to false.
 */
package com.nordetro.stodcloud

import androidx.compose.runtime.MutableState

private class HideStaffLoginAction(
        private val showStaffLogin: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showStaffLogin.value = false
    }
}
