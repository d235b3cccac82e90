/*
 * Loads a user's meeting settings and availability from StodApi, shows them in an editable Compose
 * form, and sends edits back to the server. When the screen opens, a LaunchedEffect fills
 * remembered state holders and lists. The form reads those holders, and the change handlers and
 * save action receive the same holders rather than copies of their values. saveBookingSettings
 * checks the slug, then posts general settings and availability as two requests in order. Save
 * stays off while a save is running and for good after a failed load.
 */
package com.nordetro.stodcloud.ui.calendar

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.nordetro.stodcloud.data.SessionManager
import com.nordetro.stodcloud.network.StodApi
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Position is the weekday number: the load step indexes weeklyRules by the server's weekday, and
 * save sends each list index back as "weekday".
 */
private val WEEKDAYS = listOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookingSettingsScreen(
    modifier: Modifier = Modifier,
    api: StodApi,
    session: SessionManager,
    onBack: () -> Unit
) {
    // This scope is tied to the composition, so a save started here is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // General settings
    val durationState = remember { mutableStateOf(30) }
    // These defaults (30-minute meetings, no buffer, empty slug, 2 hours notice, 30 days ahead)
    // show until the load replaces them, and stay if it fails.
    val bufferState = remember { mutableStateOf(0) }
    val slugState = remember { mutableStateOf("") }
    val minNoticeState = remember { mutableStateOf(2) }
    val maxAdvanceState = remember { mutableStateOf(30) }
    // These delegates read and write the same MutableState objects that are passed to the change
    // handlers and SaveAction, so changes made on either side show up here.
    var durationMinutes by durationState
    var bufferMinutes by bufferState
    var slug by slugState
    var minNoticeHours by minNoticeState
    var maxAdvanceDays by maxAdvanceState

    // Availability: one entry per weekday, indexed to match WEEKDAYS, so index 0 is Sunday.
    val weeklyRules = remember { mutableStateListOf<DayWindow>().apply {
        // Every day starts switched off at 09:00–17:00. Only days listed in the server's rules are
        // switched on, so any day the server leaves out stays off.
        repeat(7) { add(DayWindow(false, LocalTime.of(9, 0), LocalTime.of(17, 0))) }
    } }
    val overrides = remember { mutableStateListOf<OverrideEntry>() }

    // Gates the spinner: the form is not drawn until the load attempt has finished, whether it
    // succeeded or failed.
    var loaded by remember { mutableStateOf(false) }
    var loadFailed by remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val savedMsgState = remember { mutableStateOf<String?>(null) }
    val savingState = remember { mutableStateOf(false) }
    var error by errorState
    val savedMsg by savedMsgState

    // Load on open
    LaunchedEffect(Unit) {
        try {
            // Settings are fetched before availability, and any exception stops the rest. For
            // example, if the settings call succeeds and the availability call throws, the general
            // fields keep the server's values while the weekly hours keep their defaults.
            val settings = api.bookingSettingsGet()
            durationMinutes = settings.meeting_duration_minutes
            bufferMinutes = settings.buffer_minutes
            slug = settings.booking_link_slug
            minNoticeHours = settings.min_notice_hours
            maxAdvanceDays = settings.max_advance_days
            val avail = api.bookingAvailabilityList()
            // Rules whose weekday is outside 0..6 are skipped. A later rule for the same weekday
            // replaces an earlier one, so only one window per day survives.
            avail.rules.forEach { r ->
                if (r.weekday in 0..6) {
                    // take(5) cuts a server time such as "09:30:00" down to "09:30". A string that
                    // LocalTime cannot parse throws, and the catch below handles it.
                    weeklyRules[r.weekday] = DayWindow(
                        enabled = true,
                        start = LocalTime.parse(r.start_time.take(5)),
                        end = LocalTime.parse(r.end_time.take(5)),
                    )
                }
            }
            // Cleared first so the list ends up holding exactly the overrides the server returned.
            overrides.clear()
            avail.overrides.forEach { o ->
                overrides.add(
                    OverrideEntry(
                        date = LocalDate.parse(o.date),
                        isBlocked = o.is_blocked,
                        start = o.start_time?.let { LocalTime.parse(it.take(5)) } ?: LocalTime.of(9, 0),
                        end = o.end_time?.let { LocalTime.parse(it.take(5)) } ?: LocalTime.of(17, 0),
                    )
                )
            }
        } catch (_: Exception) {
            // Shown in the same error slot that save uses. loadFailed is what keeps the Save
            // button off.
            error = "Could not load booking settings — check your connection."
            loadFailed = true
        }
        // Set on both paths so the form appears even after a failed load, showing defaults. Save
        // then stays off, so the defaults never overwrite what the server holds.
        loaded = true
    }

    // Receives the state holders instead of their current values, so it works with whatever the
    // form holds at click time.
    val save = SaveAction(
        scope, slugState, errorState, savedMsgState, savingState, api, weeklyRules, overrides,
        durationState, bufferState, minNoticeState, maxAdvanceState,
    )

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text("Booking & availability") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        }
    ) { padding ->
        if (!loaded) {
            Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // Returns from the content lambda only, so the top bar with its Back button still
            // shows during loading.
            return@Scaffold
        }

        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            // Booking link
            Text("Your booking link", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(6.dp))
            // Plain string joining: no slash is added between serverUrl and "book.php", and the
            // slug is neither encoded nor validated. If the slug is "team-call", the text ends in
            // "book.php?u=team-call" right after the server URL.
            val url = "${session.serverUrl}book.php?u=$slug"
            Text(url, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.height(8.dp))
            Row {
                OutlinedTextField(
                    value = slug,
                    onValueChange = SlugChangeHandler(slugState),
                    label = { Text("Link name (URL slug)") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                FilledTonalButton(
                    onClick = {
                        val clip = ClipData.newPlainText("Booking link", "${session.serverUrl}book.php?u=$slug")
                        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(clip)
                    },
                    modifier = Modifier.align(Alignment.CenterVertically),
                ) { Text("Copy") }
                Spacer(Modifier.width(8.dp))
                FilledTonalButton(
                    onClick = ShareBookingLinkAction(session, context, slugState),
                    modifier = Modifier.align(Alignment.CenterVertically),
                ) { Text("Share") }
            }

            Spacer(Modifier.height(24.dp))

            // General settings
            Text("Meeting settings", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))

            // Each range is enforced by NumberField, which drops edits outside it. For example, a
            // duration of 481 never reaches durationState.
            NumberField("Duration (minutes)", durationMinutes, 5..480, DurationChangeHandler(durationState))
            Spacer(Modifier.height(10.dp))
            NumberField("Buffer around meetings (minutes)", bufferMinutes, 0..120, BufferChangeHandler(bufferState))
            Spacer(Modifier.height(10.dp))
            NumberField("Minimum notice (hours)", minNoticeHours, 0..168, MinNoticeChangeHandler(minNoticeState))
            Spacer(Modifier.height(10.dp))
            NumberField("How far ahead guests can book (days)", maxAdvanceDays, 1..365, MaxAdvanceChangeHandler(maxAdvanceState))

            Spacer(Modifier.height(24.dp))

            // Weekly availability
            Text("Weekly hours", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
            Text("Turn on the days you're available, and set your hours.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(8.dp))

            WEEKDAYS.forEachIndexed { idx, day ->
                val w = weeklyRules[idx]
                Column(modifier = Modifier.padding(vertical = 6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        Text(day, modifier = Modifier.weight(1f))
                        Switch(
                            checked = w.enabled,
                            onCheckedChange = DayEnabledChangeHandler(weeklyRules, idx, w),
                        )
                    }
                    if (w.enabled) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                            TimeField(w.start, Modifier.weight(1f), "$day start", DayStartChangeHandler(weeklyRules, idx, w))
                            TimeField(w.end, Modifier.weight(1f), "$day end", DayEndChangeHandler(weeklyRules, idx, w))
                        }
                    }
                }
            }

            Spacer(Modifier.height(24.dp))

            // Date overrides
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Date overrides", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                TextButton(onClick = AddOverrideAction(overrides)) { Text("+ Add") }
            }
            Text("Block a specific date (e.g. a holiday), or open up extra hours on one.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Handlers capture the position i and the entry o as they are at this composition.
            // After an entry is removed, the rows below move up one index and their handlers are
            // rebuilt on the next recomposition.
            overrides.forEachIndexed { i, o ->
                Column(modifier = Modifier.padding(vertical = 8.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        DateField(o.date, Modifier.weight(1f), onChange = OverrideDateChangeHandler(overrides, i, o))
                        IconButton(onClick = RemoveOverrideAction(overrides, i)) {
                            Icon(Icons.Default.Delete, contentDescription = "Delete")
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(if (o.isBlocked) "Blocked (unavailable all day)" else "Extra availability window", modifier = Modifier.weight(1f))
                        Switch(
                            checked = !o.isBlocked,
                            onCheckedChange = OverrideAvailableChangeHandler(overrides, i, o),
                        )
                    }
                    if (!o.isBlocked) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                            TimeField(o.start, Modifier.weight(1f), "Start", OverrideStartChangeHandler(overrides, i, o))
                            TimeField(o.end, Modifier.weight(1f), "End", OverrideEndChangeHandler(overrides, i, o))
                        }
                    }
                }
            }

            // This one slot shows load failures, slug validation messages and save failures,
            // whichever was set last.
            if (error != null) {
                Spacer(Modifier.height(12.dp))
                Text(error!!, color = MaterialTheme.colorScheme.error)
            }
            if (savedMsg != null) {
                Spacer(Modifier.height(12.dp))
                Text(savedMsg!!, color = MaterialTheme.colorScheme.primary)
            }

            Spacer(Modifier.height(20.dp))
            Button(
                onClick = save,
                enabled = !savingState.value && !loadFailed,
                modifier = Modifier.fillMaxWidth(),
            ) { with(SaveButtonLabel(savingState)) { invoke() } }

            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Checks the slug first and starts no work if it fails. Otherwise it sets saving and launches a
 * coroutine that sends two requests in turn. The delegated vals below read their states when the
 * request maps are built inside the coroutine, not at the moment of the call.
 */
internal fun saveBookingSettings(
    scope: CoroutineScope,
    slugState: MutableState<String>,
    errorState: MutableState<String?>,
    savedMessageState: MutableState<String?>,
    savingState: MutableState<Boolean>,
    api: StodApi,
    weeklyRules: SnapshotStateList<DayWindow>,
    overrides: SnapshotStateList<OverrideEntry>,
    durationState: MutableState<Int>,
    bufferState: MutableState<Int>,
    minNoticeState: MutableState<Int>,
    maxAdvanceState: MutableState<Int>,
) {
    val slug by slugState
    var error by errorState
    var savedMsg by savedMessageState
    var saving by savingState
    val durationMinutes by durationState
    val bufferMinutes by bufferState
    val minNoticeHours by minNoticeState
    val maxAdvanceDays by maxAdvanceState
    // Allows 3–60 characters of lowercase letters, digits and hyphens. "team-call" passes, while
    // "ab" (too short) and "Team" (uppercase) fail. On failure, saving and savedMsg are left
    // unchanged.
    if (!Regex("""^[a-z0-9-]{3,60}$""").matches(slug)) {
        error = "Link must be 3-60 characters: lowercase letters, numbers, hyphens only."
        return
    }
    // Clears old messages before the request, so a stale "Saved." or error is never shown next to
    // a new attempt.
    error = null
    savedMsg = null
    saving = true
    scope.launch {
        try {
            // General settings are sent first. If this call succeeds and the availability call
            // then throws, the server keeps the new settings while the screen shows the save
            // error.
            api.bookingSettingsSave(
                mapOf(
                    "meeting_duration_minutes" to durationMinutes,
                    "buffer_minutes" to bufferMinutes,
                    "booking_link_slug" to slug,
                    "min_notice_hours" to minNoticeHours,
                    "max_advance_days" to maxAdvanceDays,
                )
            )
            api.bookingAvailabilitySave(
                mapOf(
                    "rules" to weeklyRules.mapIndexedNotNull { idx, w ->
                        if (w.enabled) mapOf("weekday" to idx, "start_time" to w.start.toString(), "end_time" to w.end.toString()) else null
                    },
                    "overrides" to overrides.map {
                        mapOf(
                            "date" to it.date.toString(),
                            "is_blocked" to it.isBlocked,
                            "start_time" to if (it.isBlocked) null else it.start.toString(),
                            "end_time" to if (it.isBlocked) null else it.end.toString(),
                        )
                    },
                )
            )
            savedMsg = "Saved."
        } catch (_: Exception) {
            error = "Could not save — check your connection and try again."
        }
        // Runs after both the success path and the catch, so the Save button comes back on either
        // way.
        saving = false
    }
}

@Composable
private fun NumberField(label: String, value: Int, range: IntRange, onChange: (Int) -> Unit) {
    OutlinedTextField(
        value = value.toString(),
        onValueChange = { raw ->
            val n = raw.toIntOrNull()
            if (n != null && n in range) onChange(n)
        },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.fillMaxWidth(),
    )
}
