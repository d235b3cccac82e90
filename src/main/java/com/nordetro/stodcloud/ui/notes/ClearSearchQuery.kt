/*
 * A no-argument callback that resets the shared search query state to an empty string.
 */
package com.nordetro.stodcloud.ui.notes

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal class ClearSearchQuery(
    private val searchQuery: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        searchQuery.value = ""
    }
}
