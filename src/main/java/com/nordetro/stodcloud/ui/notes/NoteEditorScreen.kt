/*
 * Editor for one stored note. The screen copies the note into local fields once, then writes the
 * fields back to the repository after 800 ms without edits, and again straight away when the user
 * leaves. The loaded flag ties these steps together: until the first non-null note arrives, the
 * fields are disabled and neither save path writes, so the empty defaults can never overwrite the
 * stored note.
 */
package com.nordetro.stodcloud.ui.notes

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.nordetro.stodcloud.StodCloudApplication
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Edits one note by localId: title, content and pin. Edits are saved locally after a short pause
 * and on back; each save queues a sync.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NoteEditorScreen(localId: Long, onBack: () -> Unit) {
    val repository = (LocalContext.current.applicationContext as StodCloudApplication).notesRepository
    // Null until the repository's flow first emits; remember(localId) keeps one flow per note.
    val note by remember(localId) { repository.observeNote(localId) }.collectAsState(null)
    var loaded by remember(localId) { mutableStateOf(false) }
    var title by remember(localId) { mutableStateOf("") }
    var content by remember(localId) { mutableStateOf("") }
    var pinned by remember(localId) { mutableStateOf(false) }
    // The fields take the stored note once; later emissions are this screen's own saves.
    LaunchedEffect(note) {
        val n = note
        // A note that never arrives keeps loaded false and the fields disabled.
        if (!loaded && n != null) {
            title = n.title
            content = n.content
            pinned = n.pinned
            loaded = true
        }
    }
    // Each change to a key cancels the running effect and starts a new one, so the delay works as
    // a debounce: keystrokes 300 ms apart save once, 800 ms after the last one. Loading the note
    // also changes the keys, so one save follows the load.
    LaunchedEffect(title, content, pinned) {
        if (!loaded) return@LaunchedEffect
        delay(800)
        repository.updateLocalNote(localId, title, content, pinned)
    }
    val scope = rememberCoroutineScope()
    // Saves at once, then leaves. The debounced save may be cancelled when the screen leaves
    // composition, so this call keeps the last edits. onBack runs only after the write returns.
    val close: () -> Unit = {
        scope.launch {
            if (loaded) repository.updateLocalNote(localId, title, content, pinned)
            onBack()
        }
    }
    // System back takes the same save-then-leave path as the toolbar arrow.
    BackHandler(onBack = close)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Note") },
                navigationIcon = { BackNavigationIcon(close)() },
                actions = {
                    IconButton(onClick = { pinned = !pinned }) {
                        Icon(
                            if (pinned) Icons.Filled.PushPin else Icons.Outlined.PushPin,
                            contentDescription = if (pinned) "Unpin" else "Pin",
                        )
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).padding(16.dp).fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                label = { Text("Title") },
                singleLine = true,
                enabled = loaded,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = content,
                onValueChange = { content = it },
                label = { Text("Content") },
                enabled = loaded,
                modifier = Modifier.fillMaxWidth().weight(1f),
            )
        }
    }
}
