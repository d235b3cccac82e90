/*
 * A text-change callback that writes each incoming query into the shared search state, replacing
 * the previous value.
 */
package com.nordetro.stodcloud.ui.notes

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal class SearchQueryUpdater(
    private val searchQuery: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(query: String) {
        searchQuery.value = query
    }
}
