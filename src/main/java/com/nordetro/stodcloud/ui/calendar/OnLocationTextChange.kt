/*
 * Writes each edit of the address or link text into shared state.
 */
package com.nordetro.stodcloud.ui.calendar

import androidx.compose.runtime.MutableState

internal class OnLocationTextChange(private val locationText: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        locationText.value = it
    }
}
