package com.nordetro.stodcloud.ui.photos

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LibraryAdd
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.PhotoAlbum
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.nordetro.stodcloud.data.SessionManager
import com.nordetro.stodcloud.network.Album
import com.nordetro.stodcloud.network.Photo
import com.nordetro.stodcloud.network.StodApi
import com.nordetro.stodcloud.ui.common.AuthImage
import com.nordetro.stodcloud.ui.common.EmptyState
import kotlinx.coroutines.launch

/**
 * Photos screen with two tabs, All and Albums.
 *  - All:    the user's photos in a 3-column grid, with multi-select upload
 *            that refreshes the grid afterwards.
 *  - Albums: a 2-column grid of albums that drills into an album's photos,
 *            plus a dialog to create a new album.
 *
 * Tapping a grid photo opens a full-screen swipeable PhotoViewer over the
 * photos of the current grid, with Download, Add to album (outside album
 * detail), Remove from album (album detail only) and Delete actions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhotosScreen(
    modifier: Modifier = Modifier,
    api: StodApi,
    session: SessionManager,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Plain remember: this screen state resets when the activity is recreated.
    var tab by remember { mutableStateOf(PhotosTab.ALL) }
    var photos by remember { mutableStateOf<List<Photo>>(emptyList()) }
    var albums by remember { mutableStateOf<List<Album>>(emptyList()) }
    // Non-null means album detail mode; it drives the title, back action, tab row and viewer
    // actions.
    var openAlbumId by remember { mutableStateOf<Int?>(null) }
    var albumPhotos by remember { mutableStateOf<List<Photo>>(emptyList()) }
    var albumName by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    var uploading by remember { mutableStateOf(false) }
    // Non-null opens the viewer at this index into sourcePhotos.
    var viewerIndex by remember { mutableStateOf<Int?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // Id of the photo the add-to-album picker is open for; null means closed.
    var showAlbumPickerFor by remember { mutableStateOf<Int?>(null) }
    var showNewAlbum by remember { mutableStateOf(false) }

    fun loadPhotos() {
        scope.launch {
            loading = true
            try {
                photos = api.photosList().photos
            } catch (e: Exception) {
                message = "Failed to load photos: ${e.message}"
            }
            // Runs on both success and failure, so the spinner always clears.
            loading = false
        }
    }

    fun loadAlbums() {
        scope.launch {
            loading = true
            try {
                // A null album list from the server is treated as no albums.
                albums = api.albums().albums ?: emptyList()
            } catch (e: Exception) {
                message = "Failed to load albums: ${e.message}"
            }
            loading = false
        }
    }

    // Reruns on every tab change. The loaders launch in the screen's scope, so a later tab switch
    // does not cancel an earlier load.
    LaunchedEffect(tab) {
        if (tab == PhotosTab.ALL) loadPhotos() else loadAlbums()
    }

    fun openAlbum(id: Int) {
        scope.launch {
            loading = true
            try {
                val detail = api.albumDetail(id)
                // Missing photos or album name fall back to empty values.
                albumPhotos = detail.photos ?: emptyList()
                albumName = detail.album?.name ?: ""
                // Set only after the detail call succeeds, so a failed load leaves the screen on
                // the album grid.
                openAlbumId = id
            } catch (e: Exception) {
                message = "Failed to load album: ${e.message}"
            }
            loading = false
        }
    }

    // OpenMultipleDocuments returns one content:// uri per selected file.
    val pickPhotos = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        // Set before launching so the progress bar shows as soon as the picker returns.
        uploading = true
        scope.launch {
            // Uploads run one after another in a single coroutine; a failure is counted and does
            // not stop the rest.
            var failed = 0
            uris.forEach { uri ->
                runCatching { api.uploadPhoto(uri, context) }
                    .onFailure { failed++ }
            }
            uploading = false
            // Null on full success clears any earlier error. Example: 5 picked, 2 fail gives
            // "Uploaded 3 of 5 (some failed)".
            message = if (failed == 0) null
            else "Uploaded ${uris.size - failed} of ${uris.size} (some failed)"
            // Reloads even after partial failure so the photos that did upload appear.
            loadPhotos()
        }
    }

    // The grid and the viewer share this list, so a grid position is also a viewer page index.
    val sourcePhotos = if (openAlbumId != null) albumPhotos else photos

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = {
                    Text(if (openAlbumId != null) albumName else "Photos")
                },
                navigationIcon = {
                    IconButton(onClick = { if (openAlbumId != null) openAlbumId = null else onBack() }) {
                        // Inside an album, back returns to the album grid instead of leaving the
                        // screen.
                        if (openAlbumId != null) {
                            Icon(Icons.Filled.ArrowBack, contentDescription = "Back to albums")
                        } else {
                            Icon(Icons.Filled.Home, contentDescription = "Dashboard")
                        }
                    }
                },
                actions = {
                    when {
                        // Album detail is checked first, so the tab actions are hidden while an
                        // album is open.
                        openAlbumId != null -> TextButton(onClick = { openAlbumId = null }) {
                            Text("Back to albums")
                        }
                        tab == PhotosTab.ALL -> IconButton(onClick = {
                            pickPhotos.launch(arrayOf("image/*"))
                        }) {
                            Icon(Icons.Filled.AddPhotoAlternate, contentDescription = "Add photos")
                        }
                        tab == PhotosTab.ALBUMS -> IconButton(onClick = { showNewAlbum = true }) {
                            Icon(Icons.Filled.CreateNewFolder, contentDescription = "New album")
                        }
                    }
                },
            )
        },
        bottomBar = {
            if (openAlbumId == null) {
                // Uses the enum ordinal, so PhotosTab's declaration order must match the order
                // values() lays the tabs out.
                TabRow(selectedTabIndex = tab.ordinal) {
                    PhotosTab.values().forEach { t ->
                        Tab(
                            selected = tab == t,
                            onClick = { tab = t },
                            text = { Text(t.label) },
                        )
                    }
                }
            }
        },
    ) { padding ->
        Box(modifier = Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.TopStart) {
            if (uploading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter))
            }
            when {
                // Loading takes priority: no grid or empty state shows while any load is running.
                loading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))

                // Only with no album open; an open album falls through to the photo grid branches
                // below.
                openAlbumId == null && tab == PhotosTab.ALBUMS -> {
                    if (albums.isEmpty()) {
                        EmptyState(
                            Icons.Filled.PhotoAlbum,
                            "No albums yet.",
                            modifier = Modifier.align(Alignment.Center).fillMaxWidth(),
                        )
                    } else {
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(2),
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(12.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            items(albums) { album ->
                                Card(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable { openAlbum(album.id) },
                                    colors = CardDefaults.cardColors(
                                        containerColor = MaterialTheme.colorScheme.surface,
                                    ),
                                    border = androidx.compose.foundation.BorderStroke(
                                        1.dp,
                                        MaterialTheme.colorScheme.outlineVariant,
                                    ),
                                ) {
                                    Column(
                                        modifier = Modifier.padding(14.dp),
                                        horizontalAlignment = Alignment.CenterHorizontally,
                                    ) {
                                        Icon(
                                            Icons.Filled.PhotoAlbum,
                                            contentDescription = null,
                                            tint = MaterialTheme.colorScheme.primary,
                                        )
                                        Text(
                                            album.name,
                                            style = MaterialTheme.typography.titleSmall,
                                            modifier = Modifier.padding(top = 6.dp),
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

                // Covers both the All tab and an open album with no photos.
                sourcePhotos.isEmpty() -> EmptyState(
                    Icons.Filled.Photo,
                    "No photos yet.",
                    modifier = Modifier.align(Alignment.Center).fillMaxWidth(),
                )

                else -> LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(3.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    items(sourcePhotos) { photo ->
                        Box(
                            modifier = Modifier
                                .aspectRatio(1f)
                                .background(MaterialTheme.colorScheme.surfaceVariant)
                                .clickable {
                                    // indexOf returns the first equal element or -1; clamping -1
                                    // to 0 keeps the viewer's start page in range, opening the
                                    // first photo instead.
                                    viewerIndex = sourcePhotos.indexOf(photo).coerceAtLeast(0)
                                },
                        ) {
                            // Thumbnails load through AuthImage with the session; the viewer loads
                            // the full file from serverUrl plus the photo's path.
                            AuthImage(
                                url = photo.thumb,
                                session = session,
                                contentDescription = photo.filename,
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                    }
                }
            }
        }
    }

    // Full-screen swipeable photo viewer over the current grid. Add to album
    // is offered outside album detail, Remove from album only inside it.
    viewerIndex?.let { startIndex ->
        PhotoViewer(
            photos = sourcePhotos,
            startIndex = startIndex,
            serverUrl = session.serverUrl,
            onClose = { viewerIndex = null },
            onDownload = { photo ->
                scope.launch {
                    message = try {
                        val file = api.downloadBytes(photo.downloadUrl, photo.filename, context)
                        context.startActivity(
                            Intent.createChooser(
                                Intent(Intent.ACTION_SEND).apply {
                                    // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read
                                    // the content uri it is handed.
                                    type = "image/*"
                                    putExtra(Intent.EXTRA_STREAM, file.uri)
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                },
                                photo.filename,
                            ),
                        )
                        // Null clears any earlier error once the share sheet has been launched.
                        null
                    } catch (e: Exception) {
                        "Download failed: ${e.message}"
                    }
                }
            },
            onDelete = { photo ->
                scope.launch {
                    message = try {
                        api.deletePhoto(photo.id)
                        // The viewer closes before the refresh so its pager never indexes a list
                        // that lost the deleted photo.
                        viewerIndex = null
                        // Refreshes whichever grid the viewer was opened from; openAlbumId is read
                        // when the delete finishes, not when the viewer opened.
                        if (openAlbumId != null) openAlbum(openAlbumId!!) else loadPhotos()
                        null
                    } catch (e: Exception) {
                        "Delete failed: ${e.message}"
                    }
                }
            },
            onAddToAlbum = if (openAlbumId == null) {
                { photo -> showAlbumPickerFor = photo.id }
            } else {
                // Null hides the button in the viewer; add and remove are never offered together.
                null
            },
            onRemoveFromAlbum = if (openAlbumId != null) {
                { photo ->
                    scope.launch {
                        message = try {
                            // This branch exists only while an album is open, so openAlbumId is
                            // non-null when the callback is built.
                            api.removePhotosFromAlbum(openAlbumId!!, listOf(photo.id))
                            viewerIndex = null
                            // Reloads the album so the removed photo leaves the grid.
                            openAlbum(openAlbumId!!)
                            null
                        } catch (e: Exception) {
                            "Remove failed: ${e.message}"
                        }
                    }
                }
            } else {
                null
            },
        )
    }

    // Add-to-album picker; loads the album list each time it opens.
    showAlbumPickerFor?.let { fileId ->
        var pickerAlbums by remember { mutableStateOf<List<Album>>(emptyList()) }
        // Refetches when the target photo changes; the list starts empty, so the empty text shows
        // until the fetch returns.
        LaunchedEffect(fileId) { pickerAlbums = api.albums().albums ?: emptyList() }
        AlertDialog(
            onDismissRequest = { showAlbumPickerFor = null },
            confirmButton = { TextButton(onClick = { showAlbumPickerFor = null }) { Text("Cancel") } },
            title = { Text("Add to album") },
            text = {
                if (pickerAlbums.isEmpty()) {
                    // Also shown while the album list is still being fetched.
                    Text("No albums yet — create one first.")
                } else {
                    Column {
                        pickerAlbums.forEach { album ->
                            Text(
                                album.name,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        scope.launch {
                                            message = try {
                                                api.addPhotosToAlbum(album.id, listOf(fileId))
                                                // Closes only on success, so after a failure the
                                                // picker stays open for another try.
                                                showAlbumPickerFor = null
                                                null
                                            } catch (e: Exception) {
                                                "Add failed: ${e.message}"
                                            }
                                        }
                                    }
                                    .padding(12.dp),
                            )
                        }
                    }
                }
            },
        )
    }

    // Create-album dialog.
    if (showNewAlbum) {
        // State remembered inside the if is dropped when the dialog closes, so the name starts
        // blank on each opening.
        var name by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showNewAlbum = false },
            confirmButton = {
                TextButton(onClick = {
                    val albumNameTrim = name.trim()
                    if (albumNameTrim.isNotEmpty()) {
                        // A blank or whitespace-only name is ignored and the dialog stays open.
                        scope.launch {
                            try {
                                api.createAlbum(albumNameTrim)
                                // Closes only on success; on failure the dialog stays open with
                                // the typed name.
                                showNewAlbum = false
                                loadAlbums()
                            } catch (e: Exception) {
                                message = "Create failed: ${e.message}"
                            }
                        }
                    }
                }) { Text("Create") }
            },
            dismissButton = { TextButton(onClick = { showNewAlbum = false }) { Text("Cancel") } },
            title = { Text("New album") },
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Album name") },
                    singleLine = true,
                )
            },
        )
    }

    // A single message slot: a newer error replaces one not yet dismissed.
    message?.let { msg ->
        AlertDialog(
            onDismissRequest = { message = null },
            confirmButton = { TextButton(onClick = { message = null }) { Text("OK") } },
            title = { Text("Photos") },
            text = { Text(msg) },
        )
    }
}

/**
 * Full-screen pager over photos starting at startIndex. A null callback omits its button; every
 * action receives the photo on the current page.
 */
@Composable
private fun PhotoViewer(
    photos: List<Photo>,
    startIndex: Int,
    serverUrl: String,
    onClose: () -> Unit,
    onDownload: (Photo) -> Unit,
    onDelete: (Photo) -> Unit,
    onAddToAlbum: ((Photo) -> Unit)?,
    onRemoveFromAlbum: ((Photo) -> Unit)?,
) {
    // pageCount is a lambda, so the pager sees the current list size after a refresh; initialPage
    // applies only when the state is first remembered.
    val pagerState = rememberPagerState(initialPage = startIndex, pageCount = { photos.size })

    Dialog(onDismissRequest = onClose) {
        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { index ->
                val photo = photos.getOrNull(index) ?: return@HorizontalPager
                AsyncImage(
                    model = serverUrl + photo.file,
                    contentDescription = photo.filename,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize(),
                )
            }

            // Close button.
            IconButton(
                onClick = onClose,
                modifier = Modifier.align(Alignment.TopStart).padding(8.dp),
            ) { Icon(Icons.Filled.Close, contentDescription = "Close", tint = Color.White) }

            // Falls back to the start photo while the pager has no valid page yet.
            val current = photos.getOrNull(pagerState.currentPage) ?: photos[startIndex]
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Color(0x99000000))
                    .padding(12.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                // current is recomputed as the page changes, so actions apply to the photo being
                // shown.
                IconButton(onClick = { onDownload(current) }) {
                    Icon(Icons.Filled.Download, contentDescription = "Download", tint = Color.White)
                }
                onAddToAlbum?.let { add ->
                    IconButton(onClick = { add(current) }) {
                        Icon(Icons.Filled.LibraryAdd, contentDescription = "Album", tint = Color.White)
                    }
                }
                onRemoveFromAlbum?.let { remove ->
                    IconButton(onClick = { remove(current) }) {
                        Icon(Icons.Filled.RemoveCircle, contentDescription = "Remove", tint = Color.White)
                    }
                }
                IconButton(onClick = { onDelete(current) }) {
                    Icon(Icons.Filled.Delete, contentDescription = "Delete", tint = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}
