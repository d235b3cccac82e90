/*
 * Lists the current Drive folder and wires up its actions. DriveViewModel owns the folder, file,
 * breadcrumb, loading and error state, while the screen owns the dialog and progress flags. The
 * view-model state is kept as a State object and handed, together with the flag holders, to small
 * action classes and to helpers such as uploadPickedFiles and DriveLazyColumnContent. These read
 * and write the holders from click handlers and coroutines. Three dialogs (new folder, delete
 * confirmation, action message) are composed after the Scaffold whenever their holder is set.
 */
package com.nordetro.stodcloud.ui.drive

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.nordetro.stodcloud.data.SessionManager
import com.nordetro.stodcloud.network.StodApi
import com.nordetro.stodcloud.ui.common.EmptyState
import kotlinx.coroutines.launch

/**
 * Drive: the folders and files of the current folder with a breadcrumb back to the root, a
 * new-folder dialog, upload of picked files, download of a tapped file and delete after a
 * confirmation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DriveScreen(
    modifier: Modifier = Modifier,
    api: StodApi,
    session: SessionManager,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Created once and remembered for as long as this screen stays composed; it is also the key
    // that makes the load below run a single time.
    val vm = remember { DriveViewModel(api) }
    // Kept as a State rather than read through a delegate, so helpers that receive it read the
    // current value when they run.
    val uiState = vm.state.collectAsState()
    val showNewFolderDialog = remember { mutableStateOf(false) }
    val newFolderName = remember { mutableStateOf("") }
    // ("file" or "folder", id) waiting for the user to confirm the delete.
    val pendingDelete = remember { mutableStateOf<Pair<String, Int>?>(null) }
    // Non-null text opens the Drive message dialog at the bottom; ClearActionMessageAction closes
    // it.
    val actionMessage = remember { mutableStateOf<String?>(null) }
    val uploading = remember { mutableStateOf(false) }

    LaunchedEffect(vm) { vm.load() }

    // uploading is set before the coroutine starts, so the progress bar appears at once. The
    // picked URIs go to uploadPickedFiles together with the holders it needs to report back.
    val pickFiles = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        uploading.value = true
        scope.launch { uploadPickedFiles(uris, context, api, vm, uiState, actionMessage, uploading) }
    }

    // One read of the state per composition, used by the whole layout below.
    val state = uiState.value
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(state.currentFolderName ?: "Drive") },
                navigationIcon = { DriveBackButton(onBack)() },
                actions = { DriveTopAppBarActions(showNewFolderDialog, pickFiles)(this) },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The root entry is always first; each breadcrumb follows after a "/" separator.
                TextButton(onClick = LoadRootAction(vm)) { Text("Drive") }
                state.breadcrumb.forEach { crumb ->
                    Text("/")
                    // Each crumb gets its own action object bound to that crumb, so a tap loads
                    // exactly that folder.
                    TextButton(onClick = LoadBreadcrumbAction(vm, crumb)) { Text(crumb.name) }
                }
            }
            // The bar appears above the listing, which stays visible during the upload.
            if (uploading.value) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            state.error?.let {
                Text(it, modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.error)
            }
            when {
                // The previous listing stays on screen during a reload; the spinner only fills an
                // empty screen.
                state.loading && state.folders.isEmpty() && state.files.isEmpty() ->
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }

                // Reached only when nothing is loading; it shows even when an error is set, below
                // the error text.
                state.folders.isEmpty() && state.files.isEmpty() ->
                    EmptyState(Icons.Filled.FolderOpen, "This folder is empty.")

                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    content = DriveLazyColumnContent(uiState, vm, pendingDelete, scope, api, context, actionMessage),
                )
            }
        }
    }

    // The typed name lives in newFolderName outside the dialog; Create runs CreateFolderAction
    // with the same state and message holders the upload uses.
    if (showNewFolderDialog.value) {
        AlertDialog(
            onDismissRequest = DismissNewFolderDialog(showNewFolderDialog),
            confirmButton = {
                TextButton(onClick = CreateFolderAction(scope, showNewFolderDialog, newFolderName, api, vm, uiState, actionMessage)) {
                    Text("Create")
                }
            },
            dismissButton = { TextButton(onClick = DismissNewFolderDialog(showNewFolderDialog)) { Text("Cancel") } },
            title = { Text("New folder") },
            text = {
                OutlinedTextField(
                    value = newFolderName.value,
                    onValueChange = NameChangeAction(newFolderName),
                    label = { Text("Folder name") },
                    singleLine = true,
                )
            },
        )
    }

    // The pair is split into the kind of item and its id; the kind also fills the dialog title,
    // for example "Delete this file?".
    pendingDelete.value?.let { (type, id) ->
        AlertDialog(
            onDismissRequest = ClearPendingDeleteAction(pendingDelete),
            confirmButton = {
                TextButton(onClick = DeleteConfirmAction(scope, pendingDelete, type, api, id, vm, actionMessage)) {
                    Text("Delete")
                }
            },
            dismissButton = { TextButton(onClick = ClearPendingDeleteAction(pendingDelete)) { Text("Cancel") } },
            title = { Text("Delete this $type?") },
        )
    }

    // Composed last, so it appears above the other dialogs when more than one holder is set; OK
    // and dismissing both clear the message.
    actionMessage.value?.let { msg ->
        AlertDialog(
            onDismissRequest = ClearActionMessageAction(actionMessage),
            confirmButton = { TextButton(onClick = ClearActionMessageAction(actionMessage)) { Text("OK") } },
            title = { Text("Drive") },
            text = { Text(msg) },
        )
    }
}
