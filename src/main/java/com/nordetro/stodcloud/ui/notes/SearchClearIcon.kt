/*
 * A composable that shows a clear button only while the search query is non-empty; tapping the
 * button empties the shared query.
 */
package com.nordetro.stodcloud.ui.notes

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Suppress("FunctionName")
internal class SearchClearIcon(
    private val searchQuery: MutableState<String>,
) {
    @Suppress("FunctionName")
    @Composable
    operator fun invoke() {
        // Reading value here subscribes this composable to the query, so the button appears and
        // disappears as the text changes.
        if (searchQuery.value.isNotEmpty()) {
            // remember keeps one ClearSearchQuery across recompositions while this call stays in
            // composition.
            IconButton(onClick = remember { ClearSearchQuery(searchQuery) }) { CloseIcon() }
        }
    }
}
