/*
 * Draws one grid cell as a card for the note found by index in the list the instance was built
 * with. Clicking the card hands that note to onOpen. The delete button removes nothing itself; it
 * only writes the note into the shared pendingDelete state. The pinned flag adds a pin icon and a
 * tinted background, and the dirty flag adds an unsynced icon before the delete button.
 */
package com.nordetro.stodcloud.ui.notes

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.nordetro.stodcloud.data.local.NoteEntity

/**
 * Grid cell for the note at an index: a card that opens the note when
 * clicked and has a button that marks the note as pending deletion.
 */
internal class ItemContent(
    private val items: List<NoteEntity>,
    private val onOpen: (NoteEntity) -> Unit,
    private val pendingDelete: MutableState<NoteEntity?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // The index must lie within items, so the grid's item count has to come from this same
        // list; otherwise this throws IndexOutOfBoundsException.
        val note = items[index]
        // The click lambda is remembered with onOpen and note as keys, so recompositions reuse the
        // same instance until either one changes.
        val onClick = remember(
            onOpen,
            note,
        ) { { onOpen(note) } }
        Card(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
            shape = MaterialTheme.shapes.medium,
            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
            // Pinned notes get a light tertiary tint instead of the plain surface.
            colors = CardDefaults.cardColors(
                containerColor = if (note.pinned) {
                    MaterialTheme.colorScheme.tertiaryContainer.copy(alpha = 0.35f)
                } else {
                    MaterialTheme.colorScheme.surface
                },
            ),
        ) {
            Column(Modifier.padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (note.pinned) {
                        Icon(
                            Icons.Filled.PushPin,
                            contentDescription = "Pinned",
                            modifier = Modifier.size(14.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                        Spacer(Modifier.width(4.dp))
                    }
                    // A weight of 1f gives the title whatever width the optional icons and the
                    // delete button leave over, and one line with an ellipsis keeps the header row
                    // at a single line.
                    Text(
                        note.title,
                        Modifier.weight(1f),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // The cloud-off icon shows only while the note's dirty flag is true.
                    if (note.dirty) {
                        Icon(
                            Icons.Filled.CloudOff,
                            contentDescription = "Not yet synced",
                            modifier = Modifier.size(14.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.width(4.dp))
                    }
                    // Tapping delete twice on the same note writes the same value again, so the
                    // pending state stays the same.
                    val onDelete = remember(note) {
                        { pendingDelete.value = note }
                    }
                    IconButton(onClick = onDelete, modifier = Modifier.size(20.dp)) {
                        Icon(Icons.Filled.Delete, contentDescription = "Delete")
                    }
                }
                Spacer(Modifier.height(6.dp))
                // The preview is first cut to 160 characters and then limited to four lines with
                // an ellipsis; for a 500-character body, only the first 160 characters reach
                // layout.
                Text(
                    note.content.take(160),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
