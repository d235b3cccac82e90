/*
 * Draws a chat thread in Compose with a top bar, a lazy list of messages, and a bottom bar for
 * typing, attaching a file and recording a voice message. Sending, attaching and calling are
 * passed to the caller's callbacks, so this code keeps only the draft text and the recording
 * state. Four remembered MutableState holders carry a recording from startRecording to
 * stopRecordingAndSend, and stopping does nothing unless a start succeeded. The image, audio and
 * file attachment views each build a download URL from serverUrl and the message id, and fetch on
 * tap in a coroutine scope tied to their own composition.
 */
package com.nordetro.stodcloud.ui.chat

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import coil.ImageLoader
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.nordetro.stodcloud.network.ApiClient
import com.nordetro.stodcloud.network.ChatChannel
import com.nordetro.stodcloud.network.ChatMessage
import com.nordetro.stodcloud.network.openWithChooser
import com.nordetro.stodcloud.ui.drive.formatBytes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.resume
import kotlin.io.use

/**
 * Holds the draft text and the recording state itself, and hands every outgoing action to a
 * callback. While connected is false, the attach, record and send buttons are disabled.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatThreadScreen(
    modifier: Modifier = Modifier,
    serverUrl: String,
    chatImageLoader: ImageLoader,
    chatAuthHeaderName: String,
    chatAuthHeaderValue: String,
    channel: ChatChannel?,
    messages: List<ChatMessage>,
    myId: Int?,
    readUpTo: Int = 0,
    connected: Boolean,
    onBack: () -> Unit,
    onSend: (String) -> Unit,
    onStartCall: (String) -> Unit,
    onSendAttachment: (Uri) -> Unit,
    onSendVoiceMessage: (file: File, durationSeconds: Int) -> Unit
) {
    // Keyed on the header name and value, so a new client is built only when the credentials
    // change. It reaches the message rows through MessageListContent.
    val httpClient = remember(chatAuthHeaderName, chatAuthHeaderValue) {
        ApiClient.httpClientWithHeader(chatAuthHeaderName, chatAuthHeaderValue)
    }
    val input = remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Keyed on the list size, so it runs when the count changes, such as when a message arrives.
    // An edit that keeps the same count does not scroll, and an empty list has nothing to scroll
    // to.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) scope.launch { ChatThreadScroller(listState, messages).scrollToLatest() }
    }

    // File picker
    val pickFileLauncher = rememberLauncherForActivityResult(
        contract = androidx.activity.result.contract.ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) onSendAttachment(uri)
    }

    // Voice recording
    val isRecording = remember { mutableStateOf(false) }
    // The recorder, its output file and its start time are set together by startRecording and
    // cleared by stopRecordingAndSend.
    val recorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val recordingFile = remember { mutableStateOf<File?>(null) }
    val recordingStartMs = remember { mutableStateOf(0L) }
    // Leaving the screen mid-recording frees the microphone; the unfinished recording is dropped.
    DisposableEffect(Unit) {
        onDispose {
            recorder.value?.release()
            // stopRecordingAndSend nulls this holder after handing the file to the callback, so a
            // sent recording is not deleted here.
            recordingFile.value?.delete()
        }
    }

    // A denied request does nothing; the button stays on the mic icon.
    val micPermLauncher = rememberLauncherForActivityResult(
        contract = androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) startRecording(context, recorder, recordingFile, recordingStartMs, isRecording)
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { ChatThreadTitle(channel)() },
                navigationIcon = { TopBarBackButton(onBack)() },
                actions = { CallActions(channel, onStartCall)(this) }
            )
        },
        bottomBar = {
            Row(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.Start
            ) {
                // Attachment button
                IconButton(
                    onClick = { OpenFilePickerAction(pickFileLauncher)() },
                    enabled = connected
                ) { Icon(imageVector = Icons.Filled.AttachFile, contentDescription = "Attach file") }

                // The field takes the remaining row width, which leaves the three icon buttons at
                // their natural size.
                OutlinedTextField(
                    value = input.value,
                    onValueChange = { DraftChangeHandler(input)(it) },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Message") }
                )
                Spacer(Modifier.width(8.dp))

                // Voice message button
                IconButton(
                    onClick = {
                        VoiceRecordAction(context, micPermLauncher, isRecording, recorder, recordingStartMs,
                            recordingFile, onSendVoiceMessage)()
                    },
                    enabled = connected
                ) { VoiceRecordIcon(isRecording)() }

                IconButton(
                    onClick = { SendDraftAction(connected, onSend, input)() },
                    enabled = connected
                ) { Icon(imageVector = Icons.AutoMirrored.Filled.Send, contentDescription = "Send") }
            }
        }
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .padding(horizontal = 12.dp),
            state = listState
        ) {
            // Receives the LazyColumn's list scope. The auth header values and the shared client
            // go with it, so the attachment rows can fetch protected downloads.
            MessageListContent(messages, myId, serverUrl, chatImageLoader, chatAuthHeaderName,
                chatAuthHeaderValue, httpClient, readUpTo)(this)
        }
    }
}

/**
 * On success, all four holders are set and isRecording becomes true. If any setup call throws, the
 * recorder is released and no holder changes, so the button stays on the mic icon.
 */
internal fun startRecording(
    context: Context,
    recorder: MutableState<MediaRecorder?>,
    recordingFile: MutableState<File?>,
    startTime: MutableState<Long>,
    isRecording: MutableState<Boolean>,
) {
    // The millisecond timestamp keeps names distinct between recordings. The cache dir is the
    // app's own, so no storage permission is needed.
    val file = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
    // From API 31 the constructor takes a Context; older releases only have the deprecated
    // no-argument form.
    val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context)
              else @Suppress("DEPRECATION") MediaRecorder()
    try {
        // MediaRecorder needs this order: source, then format, then encoder and output file, then
        // prepare and start. A call out of order throws, and the catch below handles it.
        mr.setAudioSource(MediaRecorder.AudioSource.MIC)
        mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        mr.setOutputFile(file.absolutePath)
        mr.prepare()
        mr.start()
        // The state is published only after start() returns, so a failed start never leaves a
        // half-set recorder behind.
        recorder.value = mr
        recordingFile.value = file
        startTime.value = System.currentTimeMillis()
        isRecording.value = true
    } catch (e: Exception) {
        mr.release()
    }
}

internal fun stopRecordingAndSend(
    recorder: MutableState<MediaRecorder?>,
    isRecording: MutableState<Boolean>,
    startTime: MutableState<Long>,
    recordingFile: MutableState<File?>,
    onSendVoiceMessage: (File, Int) -> Unit,
) {
    // With no active recorder, for example when startRecording failed or nothing was recorded, the
    // call does nothing.
    val mr = recorder.value ?: return
    // stop() can throw, for example when almost no audio was captured; the recorder is still
    // released and the state reset either way, and the unusable file is dropped, not sent.
    val stopped = try { mr.stop(); true } catch (e: Exception) { false }
    mr.release()
    recorder.value = null
    isRecording.value = false
    // Integer division truncates: 2,500 ms gives 2 seconds, and 400 ms gives 0, which is raised to
    // 1.
    val durationSeconds = ((System.currentTimeMillis() - startTime.value) / 1000).toInt().coerceAtLeast(1)
    val file = recordingFile.value ?: return
    // A failed stop deletes the file instead of sending it.
    if (stopped) onSendVoiceMessage(file, durationSeconds) else file.delete()
    // Cleared only after the hand-off, so the screen's dispose handler will not delete a file that
    // was just sent.
    recordingFile.value = null
}

/**
 * Shows an image loaded through the given ImageLoader, capped at 220 dp per side, with the message
 * body as a caption. A tap opens it outside the app.
 */
@Composable
internal fun ChatImageAttachment(
    serverUrl: String,
    imageLoader: ImageLoader,
    message: ChatMessage,
    mine: Boolean
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // serverUrl is joined without a separator, so it must end in a slash. For message 42 this
    // gives ...chat/download_attachment.php?message_id=42.
    val imageUrl = "${serverUrl}chat/download_attachment.php?message_id=${message.id}"

    Column {
        // The request adds no headers of its own, so any authentication has to come from the
        // supplied imageLoader.
        SubcomposeAsyncImage(
            model = ImageRequest.Builder(context)
                .data(imageUrl)
                .build(),
            contentDescription = message.attachment_original_name ?: "Photo",
            imageLoader = imageLoader,
            modifier = Modifier
                .sizeIn(maxWidth = 220.dp, maxHeight = 220.dp)
                .clip(RoundedCornerShape(8.dp))
                .clickable {
                    // Runs in this composable's scope, so the work is cancelled if the bubble
                    // leaves composition.
                    scope.launch { ChatImageAttachmentOpener(context, imageLoader, imageUrl, message).open() }
                },
            loading = {
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
            },
            contentScale = ContentScale.Fit,
            error = {
                Text(
                    "Photo unavailable",
                    color = if (mine) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        )
        // An image sent without text shows no caption and no spacer.
        if (message.body.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            Text(
                message.body,
                color = if (mine) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Runs the same request again through the loader and keeps only a bitmap result. It writes that
 * bitmap as a JPEG at quality 90 to cacheDir/downloads, then opens it through a FileProvider URI
 * with the message's MIME type. A failed load, a drawable that is not a bitmap, or any exception
 * ends the call without a message.
 */
internal suspend fun openImageExternally(
    context: android.content.Context,
    imageLoader: ImageLoader,
    imageUrl: String,
    message: ChatMessage
) {
    try {
        val request = ImageRequest.Builder(context).data(imageUrl).build()
        val result = imageLoader.execute(request) as? SuccessResult ?: return
        val bitmap = (result.drawable as? BitmapDrawable)?.bitmap ?: return
        val cacheDir = File(context.cacheDir, "downloads").apply { mkdirs() }
        // Keep only the last path segment of the sender-supplied name
        val file = File(cacheDir, File(message.attachment_original_name ?: "photo.jpg").name)
        // use closes the stream even if compress throws.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The authority must match a FileProvider declared by the app, or getUriForFile throws.
        // The catch below then ignores that.
        val uri = androidx.core.content.FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", file
        )
        openWithChooser(context, uri, message.attachment_mime)
    } catch (_: Exception) { /* failures are ignored */ }
}

/**
 * Plays a voice message with MediaPlayer. The first tap loads it, and later taps toggle pause and
 * resume on the same player.
 */
@Composable
internal fun ChatAudioAttachment(
    serverUrl: String,
    authHeaderName: String,
    authHeaderValue: String,
    message: ChatMessage,
    mine: Boolean
) {
    val context = LocalContext.current
    // Keyed on message.id, so a row reused for another message starts with no player and no
    // playing or loading flags.
    val isPlaying = remember(message.id) { mutableStateOf(false) }
    val isLoading = remember(message.id) { mutableStateOf(false) }
    val player = remember(message.id) { mutableStateOf<MediaPlayer?>(null) }
    val scope = rememberCoroutineScope()
    val downloadUrl = "${serverUrl}chat/download_attachment.php?message_id=${message.id}"

    // Release player when composable leaves composition
    DisposableEffect(message.id) {
        ChatAudioPlayerDisposable(player)
    }

    val tint = if (mine) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        modifier = Modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        IconButton(
            onClick = {
                val existing = player.value
                if (existing != null) {
                    // Once a player exists, a tap only toggles playback and never downloads again.
                    if (isPlaying.value) { existing.pause(); isPlaying.value = false }
                    else { existing.start(); isPlaying.value = true }
                    return@IconButton
                }
                isLoading.value = true
                // Streams the attachment with the auth header; player stays null on failure, so the
                // next click tries again.
                scope.launch {
                    ChatAudioAttachmentLoader(context, downloadUrl, authHeaderName, authHeaderValue, isPlaying,
                        player, isLoading).load()
                }
            }
        ) {
            // The spinner replaces the play icon while the first load runs.
            if (isLoading.value) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = tint)
            } else {
                Icon(
                    imageVector = if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                    contentDescription = if (isPlaying.value) "Pause" else "Play voice message",
                    tint = tint
                )
            }
        }
        // A duration of 7 gives "Voice message · 7s"; with a null duration only "Voice message"
        // shows.
        Text(
            text = "Voice message" + (message.attachment_duration?.let { " · ${it}s" } ?: ""),
            color = tint
        )
    }
}

/**
 * Shows the file name and size, and starts a download through the shared authenticated client on
 * tap.
 */
@Composable
internal fun ChatFileAttachment(
    client: OkHttpClient,
    serverUrl: String,
    message: ChatMessage,
    mine: Boolean
) {
    val context = LocalContext.current
    val isLoading = remember(message.id) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val tint = if (mine) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant

    val downloadUrl = "${serverUrl}chat/download_attachment.php?message_id=${message.id}"

    Row(
        modifier = Modifier
            .clickable(enabled = !isLoading.value) {
                // The flag is set before launching, and the clickable above is disabled while it
                // is true, so repeated taps cannot start a second download.
                isLoading.value = true
                scope.launch { ChatFileAttachmentLoader(downloadUrl, client, context, message, isLoading).load() }
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        if (isLoading.value) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = tint)
        } else {
            Icon(imageVector = Icons.Filled.InsertDriveFile, contentDescription = "File", tint = tint)
        }
        Spacer(Modifier.width(8.dp))
        Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(message.attachment_original_name ?: "File", color = tint)
            // When the size is unknown, the size line is left out and no space is reserved for it.
            message.attachment_size?.let {
                Text(formatBytes(it), color = tint, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
