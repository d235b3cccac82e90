/*
 * Shows the chat screen: with no open channel it lists conversations and offers dialogs to start a
 * direct message or a group, and with an open channel it shows that thread. On first composition
 * it loads the user directory, then the channel list, then opens a web socket using a ticket
 * fetched from the API, and finally runs the push-token registration. All screen state lives in
 * MutableState holders created in ChatScreen and passed to the top-level helpers and the socket
 * listener, so a message list, read marker, connection flag or error written by any of them
 * recomposes the screen. Attachments and voice recordings are read into memory, checked against a
 * size limit, uploaded as multipart, announced over the socket, and followed by a channel reload.
 * Calls check microphone permission, plus camera permission for video, before CallController is
 * used, and a foreground service runs while the call phase is ACTIVE.
 */
package com.nordetro.stodcloud.ui.chat

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import coil.ImageLoader
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.nordetro.stodcloud.RegisterPushTokenEffect
import com.nordetro.stodcloud.chat.CallController
import com.nordetro.stodcloud.chat.CallForegroundService
import com.nordetro.stodcloud.chat.CallOverlay
import com.nordetro.stodcloud.chat.CallPhase
import com.nordetro.stodcloud.chat.CallUiState
import com.nordetro.stodcloud.network.ChatChannel
import com.nordetro.stodcloud.network.ChatDirectoryUser
import com.nordetro.stodcloud.network.ChatMessage
import com.nordetro.stodcloud.network.StodApi
import com.nordetro.stodcloud.ui.common.EmptyState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okio.buffer
import okio.source
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * 25 * 1024 * 1024 = 26,214,400 bytes. It bounds both picked files and voice recordings, and
 * readUriContent uses it to cap how much it reads.
 */
private const val MAX_ATTACHMENT_BYTES = 25 * 1024 * 1024

/**
 * Returns the bytes, a display name and a MIME type that may be null. At most one byte past the
 * size limit is read into memory, enough for the caller's size check.
 */
private fun readUriContent(context: Context, uri: Uri): Triple<ByteArray, String, String?> {
    // The display name falls back to "attachment" when the provider returns no cursor, has no
    // DISPLAY_NAME column, has no first row, or stores null there.
    val resolver = context.contentResolver
    var name = "attachment"
    resolver.query(uri, null, null, null, null)?.use { cursor ->
        val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (idx >= 0 && cursor.moveToFirst()) {
            cursor.getString(idx)?.let { name = it }
        }
    }
    // The MIME type is whatever the resolver reports and may be null. uploadAttachmentBytes then
    // sends it as application/octet-stream.
    val mime = resolver.getType(uri)
    // A null stream from openInputStream gives an empty array. sendAttachment treats an empty
    // array as an unreadable file.
    val bytes = resolver.openInputStream(uri)?.source()?.buffer()?.use {
        // request pulls data into the buffer until it holds at least limit + 1 bytes or the source
        // runs out. A 1 KB file is read whole. A 30 MB file stops once the buffer passes
        // 26,214,400 bytes, so the caller's size check still rejects it without loading all 30 MB.
        it.request(MAX_ATTACHMENT_BYTES + 1L)
        it.buffer.readByteArray()
    } ?: ByteArray(0)
    return Triple(bytes, name, mime)
}

/**
 * Microphone permission is always required. Camera permission is added only when video is true, so
 * an audio call passes with RECORD_AUDIO alone.
 */
private fun hasPermissions(context: Context, video: Boolean): Boolean {
    val audio = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    val camera = if (video) {
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
    } else true
    return audio && camera
}

private fun requestCallPermissions(
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    video: Boolean,
) {
    // The requested set matches what hasPermissions checks: microphone only for audio, microphone
    // and camera for video.
    val perms = if (video) {
        arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    } else {
        arrayOf(Manifest.permission.RECORD_AUDIO)
    }
    launcher.launch(perms)
}

private fun startCall(
    scope: CoroutineScope,
    context: Context,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    activeChannelId: () -> Int?,
    controller: CallController,
    api: StodApi,
    setError: (String?) -> Unit,
    otherId: Int,
    otherName: String,
    callType: String,
) {
    // Any callType other than "video" is treated as audio for permissions. When permissions are
    // missing, this invocation only shows the system request and returns without starting a call.
    if (!hasPermissions(context, callType == "video")) {
        requestCallPermissions(launcher, callType == "video")
        return
    }
    // The channel id is read after the permission check. With no open channel nothing happens, and
    // the call is tied to the channel that was open when the user tapped.
    val channelId = activeChannelId() ?: return
    // The controller call runs in the screen's scope. Any exception becomes a user-visible error
    // through setError instead of escaping the coroutine.
    scope.launch {
        try {
            controller.startCall(api, channelId, otherId, otherName, callType)
        } catch (e: Exception) {
            setError("Could not start call: ${e.message}")
        }
    }
}

private fun acceptCall(
    scope: CoroutineScope,
    callState: CallUiState,
    context: Context,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    controller: CallController,
    api: StodApi,
    setError: (String?) -> Unit,
) {
    // Permissions are judged by the incoming call's own type, so accepting a video call needs the
    // camera as well. If either permission is missing, only the request is shown and the call is
    // not accepted in this tap.
    if (!hasPermissions(context, callState.callType == "video")) {
        requestCallPermissions(launcher, callState.callType == "video")
        return
    }
    // accept runs in the screen's scope. A failure is reported through setError, which ChatScreen
    // wires to its error holder.
    scope.launch {
        try {
            controller.accept(api)
        } catch (e: Exception) {
            setError("Could not accept call: ${e.message}")
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    modifier: Modifier = Modifier,
    chatApi: StodApi,
    serverUrl: String,
    chatImageLoader: ImageLoader,
    chatAuthHeaderName: String,
    chatAuthHeaderValue: String,
    initialChannelId: Int? = null,
    onInitialChannelConsumed: () -> Unit = {},
    onBack: () -> Unit,
) {
    // This scope is tied to the composition. connectSocket, the upload helpers and the call
    // helpers launch into it, so their work is cancelled when ChatScreen leaves composition.
    val scope = rememberCoroutineScope()
    val gson = remember { Gson() }
    val context = LocalContext.current
    // One CallController per composition. Its state drives CallOverlay and the foreground-service
    // effect, and the first LaunchedEffect gives it its sendSignal function.
    val callController = remember { CallController(context) }
    val callState by callController.state.collectAsState()
    // myId stays null until loadDirectory succeeds. While it is null, otherMaxRead counts every
    // member's read marker, the user's own included.
    var myId by remember { mutableStateOf<Int?>(null) }
    var directoryUsers by remember { mutableStateOf<List<ChatDirectoryUser>>(emptyList()) }
    // The holders behind these vars go to the helpers and the socket listener, which read them as
    // well as write them.
    val channelsDelegate = remember { mutableStateOf<List<ChatChannel>>(emptyList()) }
    val channels by channelsDelegate
    val activeChannelIdDelegate = remember { mutableStateOf<Int?>(null) }
    var activeChannelId by activeChannelIdDelegate
    val messagesDelegate = remember { mutableStateOf<List<ChatMessage>>(emptyList()) }
    var messages by messagesDelegate
    // Maps channel id to (chat user id → last read message id). openChannel fills an entry from
    // member_reads, and the socket listener receives the same map.
    val channelReads = remember { mutableStateMapOf<Int, Map<Int, Int>>() }
    val connectedDelegate = remember { mutableStateOf(false) }
    val connected by connectedDelegate
    val errorDelegate = remember { mutableStateOf<String?>(null) }
    var error by errorDelegate
    val showNewDmDelegate = remember { mutableStateOf(false) }
    var showNewDm by showNewDmDelegate
    val showNewChannelDelegate = remember { mutableStateOf(false) }
    var showNewChannel by showNewChannelDelegate
    val socketRefDelegate = remember { mutableStateOf<WebSocket?>(null) }
    val socketRef by socketRefDelegate

    // OkHttp sends a ping frame every 20 seconds on each web socket made by this client. The
    // client is remembered so retries and reconnects reuse it.
    val client = remember {
        OkHttpClient.Builder()
            .pingInterval(20, TimeUnit.SECONDS)
            .build()
    }

    // Only this launcher asks for call permissions. startCall and acceptCall receive it and launch
    // it with the permission array.
    val permissionsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
        PermissionLauncherCallback,
    )

    LaunchedEffect(Unit) {
        // Call signalling goes over whichever chat socket is current when a signal is sent.
        callController.sendSignal = { signal -> socketRef?.send(gson.toJson(signal)) }
    }

    // Keyed on the phase, so this reruns on every phase change. Entering ACTIVE starts
    // CallForegroundService, and any other phase stops it.
    LaunchedEffect(callState.phase) {
        val intent = Intent(context, CallForegroundService::class.java)
        if (callState.phase == CallPhase.ACTIVE) {
            ContextCompat.startForegroundService(context, intent)
        } else {
            context.stopService(intent)
        }
    }

    // The steps run in order in one coroutine. The directory and the channel list are each
    // awaited, errors included, before connectSocket launches its own coroutine and returns at
    // once. The push-token step runs right after that.
    LaunchedEffect(Unit) {
        loadDirectory(chatApi, { myId = it }, { directoryUsers = it }, { error = it })
        loadChannels(chatApi, channelsDelegate, errorDelegate)
        connectSocket(
            scope = scope,
            api = chatApi,
            serverUrl = serverUrl,
            socketRef = socketRefDelegate,
            client = client,
            gson = gson,
            channelReads = channelReads,
            callController = callController,
            connected = connectedDelegate,
            activeChannelId = activeChannelIdDelegate,
            messages = messagesDelegate,
            channels = channelsDelegate,
            error = errorDelegate,
        )
        RegisterPushTokenEffect(chatApi)()
    }

    // Keyed on initialChannelId, so a new id passed in later opens that channel too.
    // onInitialChannelConsumed runs even when loading the messages failed, because openChannel
    // catches its own errors.
    LaunchedEffect(initialChannelId) {
        if (initialChannelId != null) {
            openChannel(
                context = context,
                api = chatApi,
                channelReads = channelReads,
                socketRef = socketRefDelegate,
                gson = gson,
                activeChannelId = activeChannelIdDelegate,
                messages = messagesDelegate,
                error = errorDelegate,
                id = initialChannelId,
            )
            onInitialChannelConsumed()
        }
    }

    // socketRef is read when onDispose runs, so the socket current at that moment is closed,
    // including one replaced after a reconnect.
    DisposableEffect(Unit) {
        onDispose {
            chatSocketDispose(socketRef)
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // A non-null active channel id switches the whole content to the thread view. Clearing it
        // through onBack returns to the list.
        if (activeChannelId != null) {
            // The found channel can be null when the id is not in the loaded list, for example
            // when the channel is opened from initialChannelId before loadChannels has finished.
            // ChatThreadScreen then gets channel = null.
            val activeChannel = channels.find { it.id == activeChannelId }
            // The thread callbacks read activeChannelId, socketRef and messages through lambdas,
            // so a send or upload uses current values. A text message is sent only as a socket
            // frame and is dropped when no socket exists. Calls are offered only when the channel
            // has dm_other_id, and the channel name or "Call" is used as the peer's label.
            ChatThreadScreen(
                modifier = modifier,
                serverUrl = serverUrl,
                chatImageLoader = chatImageLoader,
                chatAuthHeaderName = chatAuthHeaderName,
                chatAuthHeaderValue = chatAuthHeaderValue,
                channel = activeChannel,
                messages = messages,
                myId = myId,
                readUpTo = otherMaxRead(channelReads, { myId }, activeChannelId!!),
                connected = connected,
                onBack = { activeChannelId = null },
                onSend = { body ->
                    activeChannelId?.let { id ->
                        socketRef?.send(gson.toJson(WsSendMsg("send_message", id, body)))
                    }
                },
                onStartCall = { callType ->
                    channels.find { it.id == activeChannelId }?.let { channel ->
                        channel.dm_other_id?.let { id ->
                            startCall(scope, context, permissionsLauncher, { activeChannelId }, callController,
                                chatApi, { error = it }, id, channel.name ?: "Call", callType)
                        }
                    }
                },
                onSendAttachment = { uri -> sendAttachment(scope, { activeChannelId }, context, errorDelegate,
                    chatApi, { socketRef }, gson, { messages }, { messages = it }, channelsDelegate, uri) },
                onSendVoiceMessage = { file, duration -> sendVoiceMessage(scope, { activeChannelId }, errorDelegate,
                    chatApi, { socketRef }, gson, { messages }, { messages = it }, channelsDelegate, file,
                    duration) },
            )
        } else {
            // List mode. The top bar's two actions only set the dialog flags that the dialogs at
            // the end of ChatScreen react to.
            Scaffold(
                modifier = modifier,
                topBar = {
                    TopAppBar(
                        title = { chatTopBarTitle() },
                        navigationIcon = { TopBarBackButton(onBack)() },
                        actions = { chatTopBarActions({ showNewDm = true }, { showNewChannel = true }) },
                    )
                },
            ) { padding ->
                Column(
                    modifier = Modifier
                        .padding(padding)
                        .fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // "Connecting…" stays visible until the connected holder, which is passed to
                    // the socket listener, becomes true.
                    if (!connected) {
                        Text(
                            text = "Connecting…",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                        )
                    }
                    // The last error written by any helper stays shown in list mode. Nothing in
                    // this screen clears it back to null.
                    error?.let {
                        Text(
                            text = it,
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.padding(12.dp),
                        )
                    }
                    // The empty state shows both before channels load and when loading failed,
                    // since a failed loadChannels keeps the previous (initially empty) list.
                    if (channels.isEmpty()) {
                        EmptyState(
                            icon = Icons.Filled.Chat,
                            message = "No conversations yet. Tap + to start one.",
                        )
                    } else {
                        LazyColumn(
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            modifier = Modifier.fillMaxSize(),
                        ) {
                            ChatScreenChannelList(channelsDelegate, scope, context, chatApi, channelReads,
                                socketRefDelegate, gson, activeChannelIdDelegate, messagesDelegate, errorDelegate)(this)
                        }
                    }
                }
            }
        }

        // CallOverlay is the last child of the Box, so it is drawn above both the list and the
        // thread. onAccept passes the error setter as acceptCall's trailing lambda.
        CallOverlay(
            state = callState,
            controller = callController,
            onAccept = { acceptCall(scope, callState, context, permissionsLauncher, callController, chatApi) {
                error = it
            } },
            onReject = callController::reject,
            onEnd = callController::end,
            onToggleMic = callController::toggleMic,
            onToggleCamera = callController::toggleCamera,
            onToggleSpeaker = callController::toggleSpeaker,
        )
    }

    // Direct-message picker. Each directory user is one clickable row, and a tap hands the user
    // and all screen holders to ChatScreenNewDmAction.
    if (showNewDm) {
        AlertDialog(
            onDismissRequest = ChatScreenDismissNewDm(showNewDmDelegate),
            confirmButton = { TextButton(onClick = { showNewDm = false }) { chatDialogDone() } },
            title = { chatDialogDirectoryTitle() },
            text = {
                if (directoryUsers.isEmpty()) {
                    Text("No one else is available to message yet.")
                } else {
                    Column {
                        for (user in directoryUsers) {
                            Text(
                                text = user.display_name,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(
                                        onClick = ChatScreenNewDmAction(
                                            scope = scope,
                                            showNewDm = showNewDmDelegate,
                                            chatApi = chatApi,
                                            user = user,
                                            channels = channelsDelegate,
                                            error = errorDelegate,
                                            context = context,
                                            channelReads = channelReads,
                                            socketRef = socketRefDelegate,
                                            gson = gson,
                                            activeChannelId = activeChannelIdDelegate,
                                            messages = messagesDelegate,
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

    // name and selected are remembered inside this if block, so they are dropped when the dialog
    // closes. Each reopening starts with an empty name and no members selected.
    if (showNewChannel) {
        val nameDelegate = remember { mutableStateOf("") }
        val name by nameDelegate
        // Holds the chosen members' user ids. The checkbox adds an id only when it was unchecked,
        // that is, absent, so it adds no duplicates.
        val selected = remember { mutableStateListOf<Int>() }
        AlertDialog(
            onDismissRequest = ChatScreenHideNewChannelAction(showNewChannelDelegate),
            confirmButton = {
                TextButton(
                    onClick = ChatScreenNewChannelAction(
                        scope = scope,
                        name = nameDelegate,
                        showNewChannel = showNewChannelDelegate,
                        chatApi = chatApi,
                        selected = selected,
                        channels = channelsDelegate,
                        error = errorDelegate,
                        context = context,
                        channelReads = channelReads,
                        socketRef = socketRefDelegate,
                        gson = gson,
                        activeChannelId = activeChannelIdDelegate,
                        messages = messagesDelegate,
                    ),
                ) { chatDialogCreate() }
            },
            dismissButton = {
                TextButton(onClick = ChatScreenHideNewChannelAction(showNewChannelDelegate)) { chatDialogCancel() }
            },
            title = { chatDialogNewChannelTitle() },
            text = {
                Column {
                    OutlinedTextField(
                        value = name,
                        onValueChange = ChatScreenNameChangeHandler(nameDelegate),
                        label = { chatDialogNameLabel() },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(8.dp))
                    for (user in directoryUsers) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth().clickable(onClick = ChatScreenToggleMemberAction(selected, user)),
                        ) {
                            // The checked state is derived from whether the user's id is in
                            // selected, so the checkbox and the row's click action stay in step.
                            Checkbox(
                                checked = selected.contains(user.id),
                                onCheckedChange = { checked ->
                                    if (checked) selected.add(user.id) else selected.remove(user.id)
                                },
                            )
                            Text(user.display_name)
                        }
                    }
                }
            },
        )
    }
}

/**
 * On success, myId becomes response.me?.id (null when the server sends no me) and a null user list
 * becomes empty. On failure, both keep their old values and only the error is set.
 */
private suspend fun loadDirectory(
    api: StodApi,
    setMyId: (Int?) -> Unit,
    setUsers: (List<ChatDirectoryUser>) -> Unit,
    setError: (String?) -> Unit,
) {
    try {
        val response = api.chatDirectory()
        setMyId(response.me?.id)
        setUsers(response.users.orEmpty())
    } catch (e: Exception) {
        setError("Could not load contacts: ${e.message}")
    }
}

/**
 * Replaces the whole channel list, with null read as empty. On failure the old list stays and an
 * error is set. uploadAttachmentBytes calls this again after every successful upload.
 */
internal suspend fun loadChannels(
    api: StodApi,
    channels: MutableState<List<ChatChannel>>,
    error: MutableState<String?>,
) {
    try {
        channels.value = api.chatChannels().channels.orEmpty()
    } catch (e: Exception) {
        setError(error, "Could not load conversations: ${e.message}")
    }
}

internal suspend fun openChannel(
    context: Context,
    api: StodApi,
    channelReads: MutableMap<Int, Map<Int, Int>>,
    socketRef: MutableState<WebSocket?>,
    gson: Gson,
    activeChannelId: MutableState<Int?>,
    messages: MutableState<List<ChatMessage>>,
    error: MutableState<String?>,
    id: Int,
) {
    // The active id is set before the network call, so the thread view appears at once. It stays
    // set even when loading the messages fails.
    activeChannelId.value = id
    // Cancels any notification posted under an id equal to the channel id.
    NotificationManagerCompat.from(context).cancel(id)
    try {
        val response = api.chatMessages(id)
        messages.value = response.messages.orEmpty()
        // Example: member_reads [(3, 40), (7, 42)] becomes {3: 40, 7: 42}. If a user id appears
        // twice, associate keeps the later entry.
        val reads = response.member_reads.orEmpty().associate { it.chat_user_id to it.last_read_message_id }
        channelReads[id] = reads
        // mark_read carries the newest loaded message id. No frame is sent when the channel has no
        // messages or no socket exists yet.
        response.messages?.lastOrNull()?.let { last ->
            socketRef.value?.send(gson.toJson(WsMarkReadMsg("mark_read", id, last.id)))
        }
    } catch (e: Exception) {
        setError(error, "Could not load messages: ${e.message}")
    }
}

/**
 * Returns the highest last-read message id among the other members. Example: reads {3: 40, 7: 42}
 * with myId 7 gives 40. With myId null it gives 42. With no entry or an empty map it gives 0.
 */
private fun otherMaxRead(
    channelReads: Map<Int, Map<Int, Int>>,
    myId: () -> Int?,
    id: Int,
): Int {
    val reads = channelReads[id] ?: return 0
    val me = myId()
    return reads.filterKeys { me == null || it != me }.values.maxOrNull() ?: 0
}

private fun sendAttachment(
    scope: CoroutineScope,
    activeChannelId: () -> Int?,
    context: Context,
    error: MutableState<String?>,
    api: StodApi,
    socketRef: () -> WebSocket?,
    gson: Gson,
    messages: () -> List<ChatMessage>,
    setMessages: (List<ChatMessage>) -> Unit,
    channels: MutableState<List<ChatChannel>>,
    uri: Uri,
) {
    // The channel id is captured before the coroutine starts, so the upload goes to the channel
    // that was open at pick time even if the user navigates away.
    val channelId = activeChannelId() ?: return
    scope.launch {
        // Read off the main thread. A file that can no longer be opened (removed, access revoked)
        // reads as empty.
        val (bytes, name, mime) = try {
            withContext(Dispatchers.IO) { readUriContent(context, uri) }
        } catch (_: Exception) {
            Triple(ByteArray(0), "", null)
        }
        // An empty result covers a null stream, an exception while reading, and a zero-byte file.
        // All three get the same message.
        if (bytes.isEmpty()) {
            setError(error, "Could not read the selected file.")
            return@launch
        }
        // The limit is checked on what was read, which stops one byte past it.
        if (bytes.size > MAX_ATTACHMENT_BYTES) {
            setError(error, "File is too large (25MB limit).")
            return@launch
        }
        uploadAttachmentBytes(
            api = api,
            socketRef = socketRef,
            gson = gson,
            messages = messages,
            // Shown only while its channel is still the open one.
            setMessages = { if (activeChannelId() == channelId) setMessages(it) },
            channels = channels,
            error = error,
            channelId = channelId,
            bytes = bytes,
            fileName = name,
            mimeType = mime,
        )
    }
}

/**
 * Same flow as sendAttachment, but it reads a local recording and always uploads it as "audio/mp4"
 * with kind "audio" and the given duration.
 */
private fun sendVoiceMessage(
    scope: CoroutineScope,
    activeChannelId: () -> Int?,
    error: MutableState<String?>,
    api: StodApi,
    socketRef: () -> WebSocket?,
    gson: Gson,
    messages: () -> List<ChatMessage>,
    setMessages: (List<ChatMessage>) -> Unit,
    channels: MutableState<List<ChatChannel>>,
    file: File,
    durationSeconds: Int,
) {
    val channelId = activeChannelId() ?: return
    scope.launch {
        // The recording is removed as soon as it has been read into memory.
        val bytes = try {
            // The delete in finally also runs when reading throws, so the recording file is
            // removed either way.
            file.readBytes()
        } finally {
            file.delete()
        }
        if (bytes.size > MAX_ATTACHMENT_BYTES) {
            setError(error, "Recording is too large.")
            return@launch
        }
        uploadAttachmentBytes(
            api = api,
            socketRef = socketRef,
            gson = gson,
            messages = messages,
            setMessages = { if (activeChannelId() == channelId) setMessages(it) },
            channels = channels,
            error = error,
            channelId = channelId,
            bytes = bytes,
            fileName = file.name,
            mimeType = "audio/mp4",
            kind = "audio",
            durationSeconds = durationSeconds,
        )
    }
}

/**
 * kind and durationSeconds are null for plain attachments. Their parts are then passed as null to
 * chatUploadAttachment.
 */
private suspend fun uploadAttachmentBytes(
    api: StodApi,
    socketRef: () -> WebSocket?,
    gson: Gson,
    messages: () -> List<ChatMessage>,
    setMessages: (List<ChatMessage>) -> Unit,
    channels: MutableState<List<ChatChannel>>,
    error: MutableState<String?>,
    channelId: Int,
    bytes: ByteArray,
    fileName: String,
    mimeType: String?,
    kind: String? = null,
    durationSeconds: Int? = null,
) {
    try {
        // A null or unparseable MIME type gives application/octet-stream or a null media type;
        // toMediaTypeOrNull returns null rather than throwing.
        val body = bytes.toRequestBody((mimeType ?: "application/octet-stream").toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData("file", fileName, body)
        val channelPart = channelId.toString().toRequestBody("text/plain".toMediaTypeOrNull())
        val kindPart = kind?.toRequestBody("text/plain".toMediaTypeOrNull())
        val durationPart = durationSeconds?.toString()?.toRequestBody("text/plain".toMediaTypeOrNull())
        val response = api.chatUploadAttachment(part, channelPart, kindPart, durationPart)
        val message = response.chat_message
        // Success needs both status "ok" and a returned message. Otherwise the server's message,
        // or "Upload failed.", becomes the error.
        if (response.status == "ok" && message != null) {
            // The message is appended locally first. Then an attachment_sent frame carries its id
            // over the socket, if one exists, and the channel list is reloaded.
            setMessages(messages() + message)
            socketRef()?.send(
                gson.toJson(WsAttachmentSentMsg("attachment_sent", channelId, message.id)),
            )
            loadChannels(api, channels, error)
        } else {
            setError(error, response.message ?: "Upload failed.")
        }
    } catch (e: Exception) {
        setError(error, "Upload failed: ${e.message}")
    }
}

internal fun connectSocket(
    scope: CoroutineScope,
    api: StodApi,
    serverUrl: String,
    socketRef: MutableState<WebSocket?>,
    client: OkHttpClient,
    gson: Gson,
    channelReads: SnapshotStateMap<Int, Map<Int, Int>>,
    callController: CallController,
    connected: MutableState<Boolean>,
    activeChannelId: MutableState<Int?>,
    messages: MutableState<List<ChatMessage>>,
    channels: MutableState<List<ChatChannel>>,
    error: MutableState<String?>,
) {
    // Each attempt runs in its own coroutine in the given scope, so retries stop once that scope
    // is cancelled.
    scope.launch {
        val ticket = try {
            api.chatWsTicket().ticket
        } catch (_: Exception) {
            null
        }
        // A failed request and a null ticket are handled the same way: wait 3 seconds, start a
        // fresh attempt, and end this coroutine.
        if (ticket == null) {
            // Retry until a socket ticket can be obtained.
            delay(3000)
            connectSocket(
                scope = scope,
                api = api,
                serverUrl = serverUrl,
                socketRef = socketRef,
                client = client,
                gson = gson,
                channelReads = channelReads,
                callController = callController,
                connected = connected,
                activeChannelId = activeChannelId,
                messages = messages,
                channels = channels,
                error = error,
            )
            return@launch
        }

        val wsUrl = wsUrlFrom(serverUrl)

        val request = Request.Builder().url(wsUrl).build()
        val listener = ChatSocketListener(
            gson = gson,
            ticket = ticket,
            socketRef = socketRef,
            scope = scope,
            channelReads = channelReads,
            callController = callController,
            connected = connected,
            activeChannelId = activeChannelId,
            messages = messages,
            chatApi = api,
            channels = channels,
            error = error,
            serverUrl = serverUrl,
            httpClient = client,
        )
        // socketRef is set as soon as OkHttp returns the socket, before it has opened. Frames sent
        // through it in the meantime are queued by OkHttp.
        socketRef.value = client.newWebSocket(request, listener)
    }
}

private fun wsUrlFrom(serverUrl: String): String =
    serverUrl
        .removeSuffix("api/")
        .removeSuffix("/")
        .replaceFirst("https://", "wss://")
        .replaceFirst("http://", "ws://") + "/chat-ws"

// Closes the chat socket when the screen leaves composition; a socket still opening is closed too.
internal fun chatSocketDispose(socket: WebSocket?) {
    // Close code 1000 is the normal-closure code with no reason text. A null socket means nothing
    // is closed.
    socket?.close(1000, null)
}

/**
 * These setters write straight into the shared holders, so code outside the composable can change
 * dialog, name and error state the same way ChatScreen does.
 */
internal fun setShowNewDm(showNewDm: MutableState<Boolean>, value: Boolean) {
    showNewDm.value = value
}

internal fun setShowNewChannel(showNewChannel: MutableState<Boolean>, value: Boolean) {
    showNewChannel.value = value
}

internal fun setName(name: MutableState<String>, value: String) {
    name.value = value
}

/**
 * Reads the current text from the group-name holder filled by ChatScreenNameChangeHandler.
 */
internal fun getName(name: MutableState<String>): String = name.value

internal fun setError(error: MutableState<String?>, value: String?) {
    error.value = value
}

@Composable
private fun chatTopBarTitle() {
    Text("Chat")
}

/**
 * Both buttons only call back. ChatScreen passes lambdas that set showNewDm or showNewChannel to
 * true, which opens the matching dialog.
 */
@Composable
private fun chatTopBarActions(onNewDm: () -> Unit, onNewChannel: () -> Unit) {
    IconButton(onClick = onNewDm) {
        Icon(imageVector = Icons.Filled.Add, contentDescription = "New message")
    }
    IconButton(onClick = onNewChannel) {
        Icon(imageVector = Icons.Filled.GroupAdd, contentDescription = "New group")
    }
}

@Composable
private fun chatDialogDone() {
    Text("Done")
}

@Composable
private fun chatDialogDirectoryTitle() {
    Text("New message")
}

@Composable
private fun chatDialogNewChannelTitle() {
    Text("New group")
}

@Composable
private fun chatDialogNameLabel() {
    Text("Name")
}

@Composable
private fun chatDialogCreate() {
    Text("Create")
}

@Composable
private fun chatDialogCancel() {
    Text("Cancel")
}
