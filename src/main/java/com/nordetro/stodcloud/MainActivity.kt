/*
 * Connects the Android entry point to the Compose UI: MainActivity reads launch and new intents
 * into observable state, and StodCloudApp turns that state into one of three trees, which are the
 * account dashboard with its sections, the staff chat-only view, or the login screens. Open
 * requests are counters, so each new request changes a LaunchedEffect key and fires again even
 * when the same kind of request came before. One-shot values (sign-in token, channel id) are
 * cleared through callbacks after use. A version check runs once and, when the server reports a
 * higher version code, shows a dialog over any screen.
 */
package com.nordetro.stodcloud

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.LocalImageLoader
import com.nordetro.stodcloud.data.SessionManager
import com.nordetro.stodcloud.data.StaffChatSession
import com.nordetro.stodcloud.network.ApiClient
import com.nordetro.stodcloud.network.AppVersionInfo
import com.nordetro.stodcloud.ui.calendar.CalendarScreen
import com.nordetro.stodcloud.ui.chat.ChatScreen
import com.nordetro.stodcloud.ui.dashboard.DashboardScreen
import com.nordetro.stodcloud.ui.dashboard.Section
import com.nordetro.stodcloud.ui.dashboard.StaffDashboardScreen
import com.nordetro.stodcloud.ui.documents.DocumentsScreen
import com.nordetro.stodcloud.ui.drive.DriveScreen
import com.nordetro.stodcloud.ui.login.LoginScreen
import com.nordetro.stodcloud.ui.login.StaffLoginScreen
import com.nordetro.stodcloud.ui.notes.NotesScreen
import com.nordetro.stodcloud.ui.photos.PhotosScreen
import kotlinx.coroutines.launch
import okhttp3.Credentials

/**
 * Hosts StodCloudApp and turns its intents into StodCloudApp's parameters: a staff sign-in link
 * (VIEW .../staff-login?token=...), a request to open chat (optionally one channel) or the calendar.
 */
class MainActivity : ComponentActivity() {
    /**
     * Compose state, so a value set from onNewIntent recomposes StodCloudApp; set only from VIEW
     * intents with a non-blank token, cleared through onDeepLinkConsumed.
     */
    private var deepLinkToken by mutableStateOf<String?>(null)
    /**
     * A counter rather than a flag: two open-chat intents in a row give keys 1 then 2, so the
     * effect keyed on it runs both times; 0 means no request yet.
     */
    private var openChatRequest by mutableIntStateOf(0)
    /**
     * Null means open chat without choosing a channel; replaced on every open-chat intent, so a
     * later request without the extra drops an earlier channel.
     */
    private var openChannelId by mutableStateOf<Int?>(null)
    /**
     * Same counter scheme as openChatRequest, for the calendar.
     */
    private var openCalendarRequest by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a fresh start; when savedInstanceState is non-null the launch intent is not
        // handled again, so an old token or request is not replayed.
        if (savedInstanceState == null) handleIntent(intent)
        setContent {
            MaterialTheme {
                StodCloudApp(
                    deepLinkToken = deepLinkToken,
                    onDeepLinkConsumed = { deepLinkToken = null },
                    openChatRequest = openChatRequest,
                    openChannelId = openChannelId,
                    onOpenChannelConsumed = { openChannelId = null },
                    openCalendarRequest = openCalendarRequest,
                )
            }
        }
    }

    /**
     * Intents delivered to the running instance go through the same handling, and the state
     * changes recompose the UI without recreating the activity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        intent ?: return
        if (intent.action == Intent.ACTION_VIEW) {
            // A missing or blank token leaves any pending token unchanged.
            intent.data?.getQueryParameter("token")?.takeIf { it.isNotBlank() }?.let { deepLinkToken = it }
        }
        if (intent.getBooleanExtra(EXTRA_OPEN_CHAT, false)) {
            // hasExtra is checked first because getIntExtra cannot tell a missing extra from a
            // stored 0.
            openChannelId = if (intent.hasExtra(EXTRA_CHANNEL_ID)) intent.getIntExtra(EXTRA_CHANNEL_ID, 0) else null
            openChatRequest++
        }
        // The chat and calendar flags are checked independently, so one intent carrying both
        // advances both counters.
        if (intent.getBooleanExtra(EXTRA_OPEN_CALENDAR, false)) openCalendarRequest++
    }

    /**
     * Keys the sender of an intent must use for the chat, channel and calendar requests read in
     * handleIntent.
     */
    companion object {
        const val EXTRA_OPEN_CHAT = "open_chat"
        const val EXTRA_CHANNEL_ID = "channel_id"
        const val EXTRA_OPEN_CALENDAR = "open_calendar"
    }
}

/**
 * Picks the screen tree from two separate sessions, account and staff, and applies the
 * intent-driven requests passed in; the defaults let it be called without any requests.
 */
@Composable
fun StodCloudApp(
    deepLinkToken: String?,
    onDeepLinkConsumed: () -> Unit,
    openChatRequest: Int = 0,
    openChannelId: Int? = null,
    onOpenChannelConsumed: () -> Unit = {},
    openCalendarRequest: Int = 0,
) {
    val context = LocalContext.current
    // Requires the application class to be StodCloudApplication; any other type makes this cast
    // throw.
    val app = context.applicationContext as StodCloudApplication
    val session = remember { SessionManager(context) }
    val staffSession = remember { StaffChatSession(context) }
    val scope = rememberCoroutineScope()

    val updateInfo = remember { mutableStateOf<AppVersionInfo?>(null) }
    // Keyed on Unit, so the check runs once while StodCloudApp stays in composition.
    LaunchedEffect(Unit) {
        try {
            // On API 28+ longVersionCode is read and toInt keeps its low 32 bits, so the
            // comparison ignores any versionCodeMajor.
            val current = context.packageManager
                .getPackageInfo(context.packageName, 0)
                .let { if (Build.VERSION.SDK_INT >= 28) it.longVersionCode.toInt() else it.versionCode }
            val remote = ApiClient.create(session).appVersion()
            // Only a strictly newer code shows the prompt: installed 12 with remote 12 leaves
            // updateInfo null, while remote 13 sets it.
            if (remote.version_code > current) updateInfo.value = remote
        } catch (_: Exception) { /* update check is best-effort */ }
    }
    // Does nothing once updateInfo is null; otherwise hands apk_url to whatever app handles VIEW
    // for that URI.
    val openUpdate: () -> Unit = {
        updateInfo.value?.let { info ->
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(info.apk_url))
            )
        }
    }

    // Kept as state holders, not only delegates, so the holders themselves can be passed to
    // LogoutAction and the staff actions below.
    val loggedInState = remember { mutableStateOf(session.isLoggedIn) }
    var loggedIn by loggedInState
    // Read from staffSession once; after that only writes to this state change what is shown.
    val staffLoggedInState = remember { mutableStateOf(staffSession.isLoggedIn) }
    var staffLoggedIn by staffLoggedInState
    // Error from verifying a staff sign-in deep link, shown above the login form.
    var staffVerifyError by remember { mutableStateOf<String?>(null) }
    // Set when the staff chat session is rejected; shown above the login form.
    val signedOutReasonState = remember { mutableStateOf<String?>(null) }
    val signedOutReason by signedOutReasonState
    // Swaps the owner login screen for the staff login form.
    var showStaffLogin by remember { mutableStateOf(false) }

    // Signs a staff member in from a verification deep-link token. No-op when null.
    LaunchedEffect(deepLinkToken) {
        // The effect restarts when onDeepLinkConsumed sets the token to null, and that run returns
        // here at once.
        val token = deepLinkToken ?: return@LaunchedEffect
        try {
            val res = ApiClient.create(session).chatStaffVerify(token)
            // Success needs both status "ok" and a chat_token; a missing user id is saved as 0 and
            // a missing display name as empty text.
            if (res.status == "ok" && res.chat_token != null) {
                staffSession.save(res.chat_token, res.chat_user_id ?: 0, res.display_name.orEmpty())
                staffLoggedIn = true
                staffVerifyError = null
            } else {
                staffVerifyError = res.message ?: "This sign-in link is invalid or has expired."
            }
        } catch (e: Exception) {
            staffVerifyError = "Could not verify sign-in link: ${e.message}"
        }
        // Reached after success, server rejection or a caught exception, so the same token is not
        // verified again.
        onDeepLinkConsumed()
    }

    // Rebuilt whenever the login state flips.
    val imageLoader = remember(loggedIn) { ApiClient.imageLoader(context, session) }

    // Screens below read this loader; the staff chat screen instead receives its own loader
    // explicitly.
    CompositionLocalProvider(LocalImageLoader provides imageLoader) {

    // The account session takes priority: when both sessions are signed in, only the account tree
    // is shown.
    if (!loggedIn) {
        if (staffLoggedIn) {
            // Staff tree: chat only, authenticated with the staff session's chat token.
            // A 401 signs the staff member out with StaffSignOutAction's message.
            val staffApi = remember { ApiClient.createWithHeader(staffSession.serverUrl, "X-Chat-Token", staffSession.chatToken, StaffSignOutAction(staffSession, staffLoggedInState, signedOutReasonState)) }
            // Not keyed, so the chat token captured when the staff tree first composes is kept
            // until that tree leaves composition.
            val staffImageLoader = remember { ApiClient.imageLoaderWithHeader(context, "X-Chat-Token", staffSession.chatToken) }
            var openChat by remember { mutableStateOf(false) }
            // A new open-chat request jumps straight into chat.
            LaunchedEffect(openChatRequest) {
                // The effect starts with the current count, so a request made while signed out
                // (count 1) opens chat as soon as the staff tree appears.
                if (openChatRequest > 0L) openChat = true
            }
            if (openChat) {
                ChatScreen(
                    chatApi = staffApi,
                    serverUrl = staffSession.serverUrl,
                    chatImageLoader = staffImageLoader,
                    chatAuthHeaderName = "X-Chat-Token",
                    chatAuthHeaderValue = staffSession.chatToken,
                    initialChannelId = openChannelId,
                    onInitialChannelConsumed = onOpenChannelConsumed,
                    onBack = { openChat = false },
                )
            } else {
                StaffDashboardScreen(
                    displayName = staffSession.displayName,
                    onOpenChat = { openChat = true },
                    onLogout = ClearStaffSessionAction(staffSession, staffLoggedInState),
                    updateInfo = updateInfo.value,
                    onUpdateClick = openUpdate
                )
            }
        } else if (showStaffLogin) {
            // StaffLoginScreen gets no callback that sets staffLoggedIn; in this function only the
            // deep-link effect sets it to true.
            StaffLoginScreen(
                session = session,
                onBack = { showStaffLogin = false },
            )
        } else {
            // Both messages can show at once, stacked above the owner login form.
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                staffVerifyError?.let {
                    Text(it, modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.error)
                }
                signedOutReason?.let {
                    Text(it, modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.error)
                }
                LoginScreen(session, onLoggedIn = { loggedIn = true }, onStaffLogin = { showStaffLogin = true })
            }
        }
    } else {
        // Clients and basic-auth header built once per login.
        val api = remember { ApiClient.create(session) }
        // Credentials are read from session when this branch first composes, so they match the
        // signed-in account until sign-out removes the branch.
        val basicApi = remember { ApiClient.createWithHeader(session.serverUrl, "Authorization", Credentials.basic(session.username, session.appPassword)) }
        val basicImageLoader = remember { ApiClient.imageLoaderWithHeader(context, "Authorization", Credentials.basic(session.username, session.appPassword)) }
        val basicAuthHeader = remember { Credentials.basic(session.username, session.appPassword) }
        // Null means the dashboard itself; every section's back callback returns here.
        var section by remember { mutableStateOf<Section?>(null) }

        // Jump to the requested section when a new request arrives.
        LaunchedEffect(openChatRequest) {
            // As in the staff tree, a request counted before login is applied once this branch
            // composes with a count above 0.
            if (openChatRequest > 0L) section = Section.CHAT
        }
        LaunchedEffect(openCalendarRequest) {
            if (openCalendarRequest > 0L) section = Section.CALENDAR
        }

        // Best-effort call once on opening the dashboard.
        LaunchedEffect(Unit) {
            // runCatching swallows any failure and the result is not used.
            runCatching { basicApi.ping() }
        }

        when (section) {
            null -> DashboardScreen(
                onOpenSection = { section = it },
                onSignOut = LogoutAction(session, scope, app, loggedInState),
                newVersion = updateInfo.value, onUpdateClick = openUpdate
            )
            Section.DRIVE -> DriveScreen(api = api, session = session) { section = null }
            Section.PHOTOS -> PhotosScreen(api = api, session = session) { section = null }
            Section.DOCUMENTS -> DocumentsScreen(api = api) { section = null }
            Section.NOTES -> NotesScreen { section = null }
            Section.CALENDAR -> CalendarScreen(api = api, session = session) { section = null }
            // Account chat authenticates with the basic Authorization header, unlike the staff
            // tree's X-Chat-Token.
            Section.CHAT -> ChatScreen(
                chatApi = basicApi,
                serverUrl = session.serverUrl,
                chatImageLoader = basicImageLoader,
                chatAuthHeaderName = "Authorization",
                chatAuthHeaderValue = basicAuthHeader,
                initialChannelId = openChannelId,
                onInitialChannelConsumed = onOpenChannelConsumed,
                onBack = { section = null },
            )
        }
    }
    }

    // Update prompt shown over whatever screen is active.
    updateInfo.value?.let { info ->
        AlertDialog(
            onDismissRequest = { updateInfo.value = null },
            confirmButton = { TextButton(onClick = UpdateDismissAction(openUpdate, updateInfo)) { Text("Update") } },
            dismissButton = { TextButton(onClick = UpdateClearAction(updateInfo)) { Text("Later") } },
            title = { Text("Update available") },
            text = { Text("Version ${info.version_name} is available — you're on an older build.") }
        )
    }
}

/**
 * Stores section as given, null included, into the supplied holder.
 */
internal fun clearSection(sectionState: MutableState<Section?>, section: Section?) {
    sectionState.value = section
}

/**
 * Writes loggedIn into the given staff login holder.
 */
internal fun setStaffLoggedIn(staffLoggedInState: MutableState<Boolean>, loggedIn: Boolean) {
    staffLoggedInState.value = loggedIn
}

/**
 * Writes message into the given holder; null clears it.
 */
internal fun setStaffSignedOutMessage(messageState: MutableState<String?>, message: String?) {
    messageState.value = message
}

/**
 * Writes info into the given holder; null clears it.
 */
internal fun setUpdateInfo(updateInfoState: MutableState<AppVersionInfo?>, info: AppVersionInfo?) {
    updateInfoState.value = info
}
