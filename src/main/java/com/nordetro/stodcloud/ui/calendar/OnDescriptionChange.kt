/*
 * Writes each edit of the description text into the shared description state.
 */
package com.nordetro.stodcloud.ui.calendar

import androidx.compose.runtime.MutableState

internal class OnDescriptionChange(private val description: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        description.value = it
    }
}
