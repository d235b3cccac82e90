/*
 * Shows the user's photos or albums in grids, depending on the tab, and opens a full-screen viewer
 * dialog over whichever grid is showing. Screen state lives in remembered MutableState holders;
 * the helper functions and action objects receive the holders themselves, and the screen reads
 * them through delegated vars, so their writes recompose the screen. A tab change fires a
 * LaunchedEffect that reloads that tab's data. A grid tap sets the viewer index into the current
 * list, and viewer actions launch coroutines in the screen's scope. The album picker, the
 * new-album dialog and the message dialog each appear while their own nullable or boolean state is
 * set.
 */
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
import kotlinx.coroutines.CancellationException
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
    // The upload and download lambdas run after this call returns, so the Context is captured here
    // during composition.
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when PhotosScreen leaves composition, so
    // uploads, deletes and album edits still in flight stop if the user navigates away.
    val scope = rememberCoroutineScope()

    // Plain remember: this screen state resets when the activity is recreated.
    // The pieces of this screen take the state holders; the screen reads them as plain vars.
    val tabState = remember { mutableStateOf(PhotosTab.ALL) }
    val tab by tabState
    val photosState = remember { mutableStateOf<List<Photo>>(emptyList()) }
    val photos by photosState
    val albumsState = remember { mutableStateOf<List<Album>>(emptyList()) }
    val albums by albumsState
    // Null means no album is open. A non-null id swaps the top bar actions for the back-to-albums
    // button, hides the tab row, and makes sourcePhotos read albumPhotos.
    val openAlbumIdState = remember { mutableStateOf<Int?>(null) }
    var openAlbumId by openAlbumIdState
    val albumPhotosState = remember { mutableStateOf<List<Photo>>(emptyList()) }
    val albumPhotos by albumPhotosState
    val albumNameState = remember { mutableStateOf("") }
    // Starts true so the spinner shows on first display, before the first tab load has returned.
    val loadingState = remember { mutableStateOf(true) }
    val loading by loadingState
    val uploadingState = remember { mutableStateOf(false) }
    var uploading by uploadingState
    // Null keeps the viewer closed. Otherwise it is the index in sourcePhotos that the viewer
    // opens on.
    val viewerIndexState = remember { mutableStateOf<Int?>(null) }
    var viewerIndex by viewerIndexState
    val messageState = remember { mutableStateOf<String?>(null) }
    val message by messageState
    // Holds the id of the photo that the add-to-album picker is open for; null hides the picker.
    val showAlbumPickerForState = remember { mutableStateOf<Int?>(null) }
    var showAlbumPickerFor by showAlbumPickerForState
    val showNewAlbumState = remember { mutableStateOf(false) }
    val showNewAlbum by showNewAlbumState

    // Keyed on tab, so it runs on first composition and again on each tab switch. Each switch
    // refetches that tab's list instead of reusing what was loaded before.
    LaunchedEffect(tab) {
        if (tab == PhotosTab.ALL) reloadAll(scope, api, loadingState, photosState, messageState)
        else reloadAlbums(scope, api, loadingState, albumsState, messageState)
    }

    // OpenMultipleDocuments returns one content:// uri per selected file.
    val pickPhotos = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        // Set before the coroutine starts so the progress bar appears at once. Nothing else on
        // this screen clears it, which is why uploadPhotos is handed uploadingState.
        uploading = true
        // Uploads run one after another in a single coroutine, then the grid reloads even after
        // partial failure so the photos that did upload appear.
        scope.launch {
            // All selected uris go in one call; picking three files passes a list of three.
            uploadPhotos(uris, api, context, messageState, uploadingState, scope, loadingState, photosState)
        }
    }

    // The grid and the viewer both read this one list, so a tapped index means the same photo in
    // each. For example, with an album of 5 photos open, tapping the third cell opens the viewer
    // at albumPhotos[2], not photos[2].
    val sourcePhotos = if (openAlbumId != null) albumPhotos else photos

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { AlbumTitleText(openAlbumIdState, albumNameState)() },
                navigationIcon = { BackIconButton(onBack, openAlbumIdState)() },
                actions = {
                    if (openAlbumId != null) {
                        // Clearing the id returns to the albums grid without a fetch. The tab is
                        // still ALBUMS, so the LaunchedEffect key is unchanged and the album list
                        // loaded earlier is shown again.
                        TextButton(onClick = { openAlbumId = null }) { Text("Back to albums") }
                    } else {
                        // TopAppBarActions returns content that is invoked here with the actions
                        // slot's RowScope as receiver.
                        TopAppBarActions(openAlbumIdState, tabState, pickPhotos, showNewAlbumState)(this)
                    }
                },
            )
        },
        bottomBar = {
            if (openAlbumId == null) {
                // Uses the enum ordinal, so PhotosTab's declaration order must match the order
                // PhotosTabsContent lays the tabs out.
                TabRow(selectedTabIndex = tab.ordinal) { PhotosTabsContent(tabState)() }
            }
        },
    ) { padding ->
        Box(modifier = Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Drawn outside the when below, so the bar stays visible over the grid, the spinner or
            // the empty text while an upload runs.
            if (uploading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter))
            }
            when {
                // Checked first, so any reload replaces all content with the spinner, including
                // the load that happens when an album is opened.
                loading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))

                // Only when no album is open. Once an album is opened, this branch is skipped and
                // the branches below show that album's photos.
                openAlbumId == null && tab == PhotosTab.ALBUMS -> {
                    if (albums.isEmpty()) {
                        EmptyState(
                            Icons.Filled.PhotoAlbum,
                            "No albums yet.",
                            modifier = Modifier.align(Alignment.Center).fillMaxWidth(),
                        )
                    } else {
                        // AlbumsGridContent gets the loading, album photos, album name and
                        // open-album holders, which are the state needed to drill into a tapped
                        // album.
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(2),
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(12.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            content = AlbumsGridContent(
                                albumsState,
                                scope,
                                api,
                                loadingState,
                                albumPhotosState,
                                albumNameState,
                                openAlbumIdState,
                                messageState,
                                session,
                            ),
                        )
                    }
                }

                // Reached both for an empty All tab and for an opened album with no photos; the
                // same text shows in either case.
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
                    content = PhotosGridContent(sourcePhotos, session, viewerIndexState),
                )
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
            // The saved file opens through the system chooser.
            onDownload = { photo -> scope.launch { downloadPhoto(api, photo, context, messageState) } },
            // The viewer closes before the refresh so its pager never indexes a list that lost the
            // deleted photo; the grid it was opened from reloads.
            onDelete = { photo ->
                scope.launch {
                    // Both the album holders and photosState are passed, because the photo being
                    // deleted may come from either grid.
                    deletePhoto(
                        api, photo, viewerIndexState, openAlbumIdState, scope, loadingState,
                        albumPhotosState, albumNameState, messageState, photosState,
                    )
                }
            },
            onAddToAlbum = if (openAlbumId == null) {
                { photo -> showAlbumPickerFor = photo.id }
            } else {
                // A null callback makes PhotoViewer leave out the Add to album button.
                null
            },
            onRemoveFromAlbum = if (openAlbumId != null) {
                { photo ->
                    scope.launch {
                        // Only album-side holders are passed; photosState is not part of this
                        // call.
                        removePhotoFromAlbum(
                            api, photo, openAlbumIdState, viewerIndexState, scope, loadingState,
                            albumPhotosState, albumNameState, messageState,
                        )
                    }
                }
            } else {
                // A null callback makes PhotoViewer leave out the Remove button.
                null
            },
        )
    }

    // Add-to-album picker; loads the album list each time it opens.
    showAlbumPickerFor?.let { fileId ->
        var pickerAlbums by remember { mutableStateOf<List<Album>>(emptyList()) }
        // Refetches when the target photo changes; the list starts empty, so the empty text shows
        // until the fetch returns. A failed fetch is reported over the picker.
        LaunchedEffect(fileId) {
            // Cancellation is rethrown so that a change of fileId or closing the picker ends the
            // fetch normally. Any other failure only sets the message, and pickerAlbums keeps its
            // previous contents.
            try {
                // A null albums field becomes an empty list, which shows the create-one-first
                // text.
                pickerAlbums = api.albums().albums ?: emptyList()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                messageState.setMessage("Failed to load albums: ${e.message}")
            }
        }
        // Tapping outside the dialog and pressing Cancel use the same handler on
        // showAlbumPickerForState.
        AlertDialog(
            onDismissRequest = DismissAlbumPicker(showAlbumPickerForState),
            confirmButton = { TextButton(onClick = DismissAlbumPicker(showAlbumPickerForState)) { Text("Cancel") } },
            title = { Text("Add to album") },
            text = {
                if (pickerAlbums.isEmpty()) {
                    Text("No albums yet — create one first.")
                } else {
                    Column {
                        // Each row gets its own AddToAlbumAction bound to that album and the
                        // target fileId. It also gets the picker state holder, so the action has
                        // access to the picker's visibility.
                        pickerAlbums.forEach { album ->
                            Text(
                                album.name,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(
                                        onClick = AddToAlbumAction(
                                            scope, api, album, fileId, messageState, showAlbumPickerForState,
                                        ),
                                    )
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
        // Remembered inside the if, so the value is dropped when the dialog leaves composition and
        // the field is empty each time the dialog reopens.
        val nameState = remember { mutableStateOf("") }
        val name by nameState
        // CreateAlbumAction gets albumsState and loadingState along with the dialog and name
        // holders, giving it what it needs to close the dialog and refresh the albums grid.
        AlertDialog(
            onDismissRequest = DismissCreateAlbumDialog(showNewAlbumState),
            confirmButton = {
                TextButton(
                    onClick = CreateAlbumAction(
                        scope, showNewAlbumState, nameState, api, loadingState, albumsState, messageState,
                    ),
                ) { Text("Create") }
            },
            dismissButton = { TextButton(onClick = DismissCreateAlbumDialog(showNewAlbumState)) { Text("Cancel") } },
            title = { Text("New album") },
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = AlbumNameChangeHandler(nameState)::invoke,
                    label = { Text("Album name") },
                    singleLine = true,
                )
            },
        )
    }

    // Any text written to messageState by the helpers or actions shows here. Dismissing or
    // pressing OK goes through MessageClearHandler on the same holder.
    message?.let { msg ->
        AlertDialog(
            onDismissRequest = MessageClearHandler(messageState)::invoke,
            confirmButton = { TextButton(onClick = MessageClearHandler(messageState)::invoke) { Text("OK") } },
            title = { Text("Photos") },
            text = { Text(msg) },
        )
    }
}

/**
 * Full-screen black dialog holding a horizontal pager over photos, with an action bar that always
 * targets the page currently shown. Each nullable callback hides its button when null, which lets
 * the caller pick between the add and remove actions. startIndex must be a valid index into
 * photos, because the fallback below reads photos[startIndex] directly.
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
    // The pageCount lambda reads photos.size on each query, so the count follows list changes. The
    // initial page only applies when the pager state is first created, so opening at index 4 of 10
    // photos shows the fifth photo first.
    val pagerState = rememberPagerState(initialPage = startIndex, pageCount = { photos.size })

    // Back press or a tap outside calls onClose, which in PhotosScreen nulls viewerIndex and
    // removes the dialog.
    Dialog(onDismissRequest = onClose) {
        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            // PhotoViewerPage returns page content that is invoked with the pager's scope as
            // receiver and the page index.
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { index ->
                PhotoViewerPage(photos, serverUrl)(this, index)
            }

            // Close button.
            IconButton(
                onClick = onClose,
                modifier = Modifier.align(Alignment.TopStart).padding(8.dp),
            ) { Icon(Icons.Filled.Close, contentDescription = "Close", tint = Color.White) }

            // Falls back to the start photo while the pager has no valid page yet.
            val current = photos.getOrNull(pagerState.currentPage) ?: photos[startIndex]
            // Aligned to the bottom of the Box, so the semi-transparent bar overlays the lower
            // edge of the photo instead of pushing it up.
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Color(0x99000000))
                    .padding(12.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                // current is read from pagerState.currentPage during composition, so a swipe
                // recomposes the bar with actions bound to the new photo. After swiping from page
                // 0 to page 1, Download acts on photos[1].
                IconButton(onClick = PhotoViewerDownloadAction(onDownload, current)::invoke) {
                    Icon(Icons.Filled.Download, contentDescription = "Download", tint = Color.White)
                }
                // PhotosScreen passes a non-null value for exactly one of this callback and
                // onRemoveFromAlbum, so the bar shows either Album or Remove, never both.
                onAddToAlbum?.let { add ->
                    IconButton(onClick = PhotoViewerAddToAlbumAction(add, current)::invoke) {
                        Icon(Icons.Filled.LibraryAdd, contentDescription = "Album", tint = Color.White)
                    }
                }
                onRemoveFromAlbum?.let { remove ->
                    IconButton(onClick = PhotoViewerRemoveFromAlbumAction(remove, current)::invoke) {
                        Icon(Icons.Filled.RemoveCircle, contentDescription = "Remove", tint = Color.White)
                    }
                }
                // Delete passes the current photo straight to onDelete; the screen's handler is
                // what closes the viewer and reloads.
                IconButton(onClick = PhotoViewerDeleteAction(onDelete, current)::invoke) {
                    Icon(Icons.Filled.Delete, contentDescription = "Delete", tint = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}
