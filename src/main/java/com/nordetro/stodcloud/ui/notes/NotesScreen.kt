/*
 * Notes list screen that also hosts the editor: when openNoteId is set, only NoteEditorScreen is
 * composed, and closing it clears the id to bring the list back. The list reads one repository
 * flow, chosen by the search query. It shows that flow either through NotesListGridContent or as
 * full-width rows. A pending delete is held in state and confirmed in a dialog before
 * NotesDeleteConfirmAction receives the note.
 */
package com.nordetro.stodcloud.ui.notes

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Notes
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.nordetro.stodcloud.StodCloudApplication
import com.nordetro.stodcloud.data.local.NoteEntity
import com.nordetro.stodcloud.ui.common.EmptyState

/**
 * Notes list with search; a note opens in NoteEditorScreen. Without a query the notes show as
 * swipe-to-delete preview cards; a search shows the matching notes one a line.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotesScreen(onBack: () -> Unit) {
    val repository = (LocalContext.current.applicationContext as StodCloudApplication).notesRepository
    // Keyed on Unit, so one sync runs each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { repository.syncNow() }
    // Saveable, so an open note survives configuration changes.
    var openNoteId by rememberSaveable { mutableStateOf<Long?>(null) }
    val openId = openNoteId
    if (openId != null) {
        NoteEditorScreen(localId = openId, onBack = { openNoteId = null })
        // The search text and pending delete are remembered below this return, so they start fresh
        // when the editor closes.
        return
    }
    val onOpen: (Long) -> Unit = { openNoteId = it }
    val scope = rememberCoroutineScope()
    val searchQuery = remember { mutableStateOf("") }
    val pendingDelete = remember { mutableStateOf<NoteEntity?>(null) }
    val query = searchQuery.value
    // A new flow is chosen only when the query changes; a blank query, spaces included, means all
    // notes.
    val notes = remember(query) {
        if (query.isBlank()) repository.observeNotes() else repository.searchNotes(query)
    }.collectAsState(emptyList())

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Notes") },
                navigationIcon = { BackNavigationIcon(onBack)() },
                actions = { NotesTopBarActions(scope, repository, onOpen)(this) },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            OutlinedTextField(
                value = query,
                onValueChange = remember { SearchQueryUpdater(searchQuery) },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                placeholder = { Text("Search notes") },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                trailingIcon = { SearchClearIcon(searchQuery)() },
                singleLine = true,
            )
            val shown = notes.value
            if (shown.isEmpty()) {
                EmptyState(Icons.AutoMirrored.Filled.Notes, if (query.isBlank()) "No notes yet" else "No matching notes")
            } else {
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(160.dp),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(8.dp),
                ) {
                    if (query.isBlank()) {
                        NotesListGridContent(notes, onOpen, pendingDelete)(this)
                    } else {
                        val itemContent = ItemContent(shown, { onOpen(it.localId) }, pendingDelete)
                        // Search results take the full line width through maxLineSpan, so they
                        // show one per row whatever the column count. Every row has the same null
                        // content type from DefaultContentType.
                        items(
                            count = shown.size,
                            key = ItemKeyAt(NoteLocalIdSelector, shown),
                            span = ItemSpanAt({ spanScope, _ -> GridItemSpan(spanScope.maxLineSpan) }, shown),
                            contentType = ItemContentTypeAt(DefaultContentType, shown),
                        ) { index -> itemContent(this, index) }
                    }
                }
            }
        }
    }

    // Composed after the Scaffold while pendingDelete holds a note. Both cancel paths use
    // NotesDeleteCancelAction, and the confirm action gets the same note whose title is quoted in
    // the text.
    pendingDelete.value?.let { note ->
        AlertDialog(
            onDismissRequest = NotesDeleteCancelAction(pendingDelete),
            title = { Text("Delete note?") },
            text = { Text("\"${note.title}\" will be deleted here and on the server.") },
            confirmButton = {
                TextButton(onClick = NotesDeleteConfirmAction(scope, pendingDelete, repository, note)) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = NotesDeleteCancelAction(pendingDelete)) { Text("Cancel") } },
        )
    }
}
