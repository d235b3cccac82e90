/*
 * Supplies the notes top-bar actions inside a RowScope: one icon button whose click launches note
 * creation in the given scope and then opens the new note by id.
 */
package com.nordetro.stodcloud.ui.notes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.nordetro.stodcloud.data.NotesRepository
import kotlinx.coroutines.CoroutineScope

@Suppress("FunctionName")
internal class NotesTopBarActions(
    private val scope: CoroutineScope,
    private val repository: NotesRepository,
    private val onOpen: (Long) -> Unit,
) {
    @Suppress("FunctionName")
    @Composable
    operator fun invoke(rowScope: RowScope) {
        with(rowScope) {
            // A new launcher is built on each recomposition; it holds only its constructor values,
            // so rebuilding it keeps no state.
            IconButton(onClick = NewNoteLauncher(scope, repository, onOpen)) { NewNoteIcon() }
        }
    }
}
