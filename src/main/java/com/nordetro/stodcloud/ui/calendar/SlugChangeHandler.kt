/*
 * Stores each edit of the slug field in lowercase, e.g. "Ana" becomes "ana".
 */
package com.nordetro.stodcloud.ui.calendar

import androidx.compose.runtime.MutableState

class SlugChangeHandler(private val slugState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        slugState.value = it.lowercase()
    }
}
