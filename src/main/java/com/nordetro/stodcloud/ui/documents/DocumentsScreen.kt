/*
 * Shows the server's document list and swaps itself for the editor when a document is opened or
 * created. All state lives in remembered holders: the list, a loading flag, an error line, the id
 * of the open document, and the document awaiting delete confirmation. load, create and the delete
 * confirmation each run a coroutine in the composition's scope and write those holders. The body
 * reads them to choose between spinner, empty state and list. While openDocumentId is set, only
 * the editor is composed.
 */
package com.nordetro.stodcloud.ui.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.nordetro.stodcloud.network.DocumentSummary
import com.nordetro.stodcloud.network.StodApi
import com.nordetro.stodcloud.ui.common.EmptyState
import com.nordetro.stodcloud.ui.common.RowCard
import kotlinx.coroutines.launch

/**
 * Documents: the list from the server (title, last update), create (opens the new document),
 * open in DocumentEditorScreen, delete after a confirmation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DocumentsScreen(
    modifier: Modifier = Modifier,
    api: StodApi,
    onBack: () -> Unit,
) {
    // Remembered before the early return below, so it stays in composition while the editor is
    // shown.
    val scope = rememberCoroutineScope()
    var documents by remember { mutableStateOf<List<DocumentSummary>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var openDocumentId by remember { mutableStateOf<Int?>(null) }
    var pendingDelete by remember { mutableStateOf<DocumentSummary?>(null) }

    // Raises loading, then on success replaces the list and clears the error. On failure the
    // previous list stays and only the error is set. loading drops back to false in both cases.
    fun load() {
        scope.launch {
            loading = true
            try {
                documents = api.documentsList().documents
                error = null
            } catch (e: Exception) {
                error = "Could not load documents: ${e.message}"
            }
            loading = false
        }
    }

    // Opens the editor straight away when the server answers status "ok" with an id. Any other
    // reply shows its message, or a fallback text when it has none. The list is refreshed when the
    // editor closes, not here.
    fun create() {
        scope.launch {
            try {
                val res = api.documentCreate()
                if (res.status == "ok" && res.id != null) openDocumentId = res.id
                else error = res.message ?: "Could not create document."
            } catch (e: Exception) {
                error = "Could not create document: ${e.message}"
            }
        }
    }

    // While an id is set, nothing below is composed, so the list, its LaunchedEffect and any
    // delete dialog leave composition. onBack clears the id, which brings the list back.
    openDocumentId?.let { id ->
        DocumentEditorScreen(modifier = modifier, api = api, documentId = id, onBack = { openDocumentId = null })
        return
    }

    // Also reruns when the editor closes, so the list shows the saved titles.
    LaunchedEffect(Unit) { load() }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text("Documents") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "Back") }
                },
                actions = {
                    IconButton(onClick = { create() }) { Icon(Icons.Filled.Add, contentDescription = "New document") }
                },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            error?.let {
                Text(it, modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.error)
            }
            when {
                // The spinner shows only when there is nothing to keep on screen; a reload with a
                // filled list keeps showing the list.
                loading && documents.isEmpty() ->
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }

                // With an error and no documents, only the error text above is shown, not the
                // empty-state message.
                documents.isEmpty() -> if (error == null) EmptyState(Icons.Filled.Description, "No documents yet.")

                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The whole row opens the document; the trailing delete button only marks it
                    // for confirmation.
                    items(documents) { doc ->
                        RowCard(
                            icon = Icons.Filled.Description,
                            title = doc.title,
                            subtitle = doc.updated_at,
                            onClick = { openDocumentId = doc.id },
                            trailing = {
                                IconButton(onClick = { pendingDelete = doc }) {
                                    Icon(Icons.Filled.Delete, contentDescription = "Delete document")
                                }
                            },
                        )
                    }
                }
            }
        }
    }

    // Composed after the Scaffold, so the dialog sits over the list. Confirm clears pendingDelete
    // before the request, so the dialog closes at once. A successful delete reloads the list; a
    // failure keeps the list and sets the error.
    pendingDelete?.let { doc ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete = null
                    scope.launch {
                        try {
                            // The request body is a map holding only the document's id.
                            api.documentDelete(mapOf("id" to doc.id))
                            load()
                        } catch (e: Exception) {
                            error = "Delete failed: ${e.message}"
                        }
                    }
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("Cancel") } },
            title = { Text("Delete document?") },
            text = { Text("\"${doc.title}\" will be deleted.") },
        )
    }
}
