/*
 * Replaces the name state with each incoming string, with no trimming or checks.
 */
package com.nordetro.stodcloud.ui.drive

import androidx.compose.runtime.MutableState

internal class NameChangeAction(
    private val name: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        name.value = value
    }
}
