/*
 * Lays out one note as a column: a row with the optional pin icon, the title and the optional
 * unsynced icon, and below it the content in a muted colour. It reads only the NoteEntity fields
 * pinned, title, dirty and content.
 */
package com.nordetro.stodcloud.ui.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.nordetro.stodcloud.data.local.NoteEntity

/** A note's preview in the grid: pin mark, title, unsynced mark, then the text. */
@Composable
internal fun StyledNoteView(note: NoteEntity, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            if (note.pinned) {
                Icon(
                    Icons.Filled.PushPin,
                    contentDescription = "Pinned",
                    modifier = Modifier.size(14.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
            // weight(1f) gives the title the rest of the row's width, so the unsynced icon stays
            // at the end; a title longer than two lines ends in an ellipsis.
            Text(
                note.title,
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The icon shows whenever dirty is true, with "Not yet synced" for screen readers.
            if (note.dirty) {
                Icon(
                    Icons.Filled.CloudOff,
                    contentDescription = "Not yet synced",
                    modifier = Modifier.size(14.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // With no maxLines, the whole content is laid out; the ellipsis only takes effect when the
        // cell limits the height.
        Text(
            note.content,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
