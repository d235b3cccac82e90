/*
 * Builds the body of a lazy grid of notes in which each note becomes a swipe-to-delete card that
 * opens the note when clicked. A swipe is routed through SelectPendingDelete with the note and the
 * pendingDelete state, which the confirm and cancel actions later clear.
 */
package com.nordetro.stodcloud.ui.notes

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Card
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.nordetro.stodcloud.data.local.NoteEntity

internal class NotesListGridContent(
    private val notes: State<List<NoteEntity>>,
    private val onOpen: (Long) -> Unit,
    private val pendingDelete: MutableState<NoteEntity?>,
) : (LazyGridScope) -> Unit {
    override fun invoke(gridScope: LazyGridScope) {
        // The list is read once per invocation, and every item below comes from this snapshot.
        val data = notes.value
        gridScope.items(
            items = data,
            key = { note -> note.localId },
            itemContent = { note ->
                SwipeToDeleteItem(
                    onRequestDelete = SelectPendingDelete(note, pendingDelete),
                ) {
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(4.dp)
                            .clickable(onClick = OpenNote(onOpen, note)),
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(8.dp)
                                .aspectRatio(1.33f),
                        ) {
                            StyledNoteView(note = note, modifier = Modifier.fillMaxWidth())
                        }
                    }
                }
            },
        )
    }
}
