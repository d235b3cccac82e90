/*
 * Hosts the calendar area as one composable that switches between full-screen sub-screens and a
 * tabbed view, all driven by state remembered here. Booking settings take precedence over the
 * event editor, which takes precedence over the tabbed Scaffold. Closing either sub-screen clears
 * its state, and the Scaffold returns with the same tab and date. Taps on occurrences from every
 * tab go through one shared handler: one-off events open straight in the series editor, while
 * recurring ones first raise a dialog asking whether to edit that occurrence or the whole series.
 */
package com.nordetro.stodcloud.ui.calendar

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.nordetro.stodcloud.data.SessionManager
import com.nordetro.stodcloud.data.local.CalendarOccurrenceEntity
import com.nordetro.stodcloud.network.StodApi
import java.time.Instant
import java.time.LocalDate

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CalendarScreen(
    modifier: Modifier = Modifier,
    api: StodApi,
    session: SessionManager,
    onBack: () -> Unit,
) {
    // The tab shown in the Scaffold. It stays set while a sub-screen is open, so closing the
    // sub-screen lands back on the same tab.
    var view by remember { mutableStateOf(CalendarViewMode.AGENDA) }
    // A non-null value switches the whole screen to the editor. It is set by the floating button,
    // by the shared tap handler, or by the scope dialog.
    var editorTarget by remember { mutableStateOf<EditorTarget?>(null) }
    // Holds the recurring occurrence awaiting a scope choice. While it is non-null, the dialog at
    // the end of this function is shown.
    var scopeChoiceFor by remember { mutableStateOf<CalendarOccurrenceEntity?>(null) }
    // Shared by the month, week and day tabs, and passed to the editor as its initial date. It
    // starts from LocalDate.now() in the default zone, taken when the screen is first composed.
    var selectedDate by remember { mutableStateOf(LocalDate.now()) }
    var showBookingSettings by remember { mutableStateOf(false) }

    // One handler for every tab. A recurring occurrence only records itself for the dialog; a
    // non-recurring one goes directly to editing its series by localEventId.
    val onOccurrenceTap: (CalendarOccurrenceEntity) -> Unit = { occ ->
        if (occ.isRecurring) scopeChoiceFor = occ
        else editorTarget = EditorTarget.EditSeries(occ.localEventId)
    }

    when {
        // Checked first, so booking settings show even if an editor target is also set.
        showBookingSettings -> BookingSettingsScreen(
            api = api,
            session = session,
            onBack = { showBookingSettings = false },
        )
        // The !! is needed because a delegated var cannot be smart-cast, though this branch has
        // just checked it is non-null. Saving and cancelling both just clear the target.
        editorTarget != null -> EventEditorScreen(
            target = editorTarget!!,
            initialDate = selectedDate,
            onSaved = { editorTarget = null },
            onCancel = { editorTarget = null },
        )
        else -> Scaffold(
            modifier = modifier,
            topBar = {
                Column {
                    TopAppBar(
                        title = { Text("Calendar") },
                        navigationIcon = {
                            IconButton(onClick = onBack) {
                                Icon(
                                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                    contentDescription = "Back",
                                )
                            }
                        },
                        actions = {
                            var menuOpen by remember { mutableStateOf(false) }
                            IconButton(onClick = { menuOpen = true }) {
                                Icon(Icons.Default.MoreVert, contentDescription = "More")
                            }
                            DropdownMenu(
                                expanded = menuOpen,
                                onDismissRequest = { menuOpen = false },
                            ) {
                                // Closes the menu and raises the flag, which replaces the Scaffold
                                // with BookingSettingsScreen on the next recomposition.
                                DropdownMenuItem(
                                    text = { Text("Booking settings") },
                                    onClick = {
                                        showBookingSettings = true
                                        menuOpen = false
                                    },
                                )
                            }
                        },
                    )
                    // The selected index comes from the enum ordinal, and the tabs are built from
                    // entries in declaration order, so index and tab line up. Each label is the
                    // name with only its first letter capitalised, e.g. AGENDA becomes "Agenda".
                    TabRow(selectedTabIndex = view.ordinal) {
                        CalendarViewMode.entries.forEach { mode ->
                            Tab(
                                selected = view == mode,
                                onClick = { view = mode },
                                text = { Text(mode.name.lowercase().replaceFirstChar { it.uppercase() }) },
                            )
                        }
                    }
                }
            },
            floatingActionButton = {
                FloatingActionButton(onClick = { editorTarget = EditorTarget.New }) {
                    // Tapping opens the editor with EditorTarget.New, still passing selectedDate
                    // as the initial date.
                    Icon(Icons.Default.Add, contentDescription = "New event")
                }
            },
        ) { padding ->
            Box(modifier = Modifier.padding(padding).fillMaxSize()) {
                when (view) {
                    // The agenda list is the only tab that is not given selectedDate.
                    CalendarViewMode.AGENDA -> AgendaListScreen(onOpenOccurrence = onOccurrenceTap)
                    // Picking a day here stores that date and also jumps to the week tab.
                    CalendarViewMode.MONTH -> MonthGridScreen(
                        selectedDate = selectedDate,
                        onDateSelected = {
                            selectedDate = it
                            view = CalendarViewMode.WEEK
                        },
                        onOccurrenceTap = onOccurrenceTap,
                    )
                    // Week navigation writes back into the shared date, so switching to the day or
                    // month tab keeps it.
                    CalendarViewMode.WEEK -> WeekGridScreen(
                        selectedDate = selectedDate,
                        onSelectDate = { selectedDate = it },
                        onOpenOccurrence = onOccurrenceTap,
                    )
                    // The day view also updates the shared date, so it stays in step with the
                    // other tabs.
                    CalendarViewMode.DAY -> DayTimelineScreen(
                        selectedDate = selectedDate,
                        onChangeDate = { selectedDate = it },
                        onOpenOccurrence = onOccurrenceTap,
                    )
                }
            }
        }
    }

    // Scope-choice dialog for recurring occurrences.
    val pending = scopeChoiceFor
    // The local copy lets the null check smart-cast, and the button lambdas keep the occurrence
    // after the state is cleared. Because the dialog sits after the when, it overlays whichever
    // screen is showing.
    if (pending != null) {
        // The confirm button edits only this occurrence; the dismiss button edits the whole
        // series. Tapping outside the dialog clears the choice without opening the editor.
        AlertDialog(
            onDismissRequest = { scopeChoiceFor = null },
            confirmButton = {
                TextButton(onClick = {
                    editorTarget = EditorTarget.EditThis(pending)
                    scopeChoiceFor = null
                }) { Text("Only this occurrence") }
            },
            dismissButton = {
                TextButton(onClick = {
                    editorTarget = EditorTarget.EditSeries(pending.localEventId)
                    scopeChoiceFor = null
                }) { Text("Whole series") }
            },
            title = { Text("Edit recurring event") },
            text = { Text("\"${pending.title}\" repeats. What would you like to edit?") },
        )
    }
}
