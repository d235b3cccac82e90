/*
 * Shows a Sunday-to-Saturday week of calendar occurrences from the app's calendar repository as a
 * scrolling list with one section per day. The week is derived from the selected date, formatted
 * into a start/end range, and that range keys both a one-off sync and a live observation of stored
 * occurrences. Occurrences are bucketed by the date prefix of their start time, then each day
 * renders a header plus either its rows or an empty-state line. The arrow buttons only report a
 * new date upward, so the caller must feed it back as selectedDate for the week to change.
 */
package com.nordetro.stodcloud.ui.calendar

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.nordetro.stodcloud.StodCloudApplication
import com.nordetro.stodcloud.data.local.CalendarOccurrenceEntity
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Range-title format, giving e.g. "Mar 16 – Mar 22" for the week's first and last day.
 */
private val WEEK_HEADER_FMT = DateTimeFormatter.ofPattern("MMM d")

/** "Monday, Mar 17"-style header label used above each day's occurrence group. */
private val DAY_LABEL_FMT = DateTimeFormatter.ofPattern("EEEE, MMM d")

/**
 * Week view: renders the week containing [selectedDate] as seven day-sections, reusing [OccurrenceRow]
 * for each occurrence. [onOpenOccurrence] is invoked when an occurrence row is tapped.
 */
@Composable
fun WeekGridScreen(
    modifier: Modifier = Modifier,
    selectedDate: LocalDate,
    onSelectDate: (LocalDate) -> Unit,
    onOpenOccurrence: (CalendarOccurrenceEntity) -> Unit,
) {
    val context = LocalContext.current
    // Remembered so the repository lookup runs once per composition; the cast throws unless the
    // application object is a StodCloudApplication.
    val repository = remember {
        (context.applicationContext as StodCloudApplication).calendarRepository
    }
    // DayOfWeek runs Monday=1 to Sunday=7, so the modulo maps Sunday to 0 and weeks start on
    // Sunday: a Wednesday steps back 3 days, a Sunday stays put.
    val weekStart = selectedDate.minusDays(selectedDate.dayOfWeek.value.toLong() % 7)
    val weekEnd = weekStart.plusDays(6)
    val days = (0..6).map { weekStart.plusDays(it.toLong()) }
    // Keyed on the date so the range strings are only reformatted when the week actually moves.
    val rangeStart = remember(weekStart) { weekStart.format(CALENDAR_DATE_FMT) }
    val rangeEnd = remember(weekEnd) { weekEnd.format(CALENDAR_DATE_FMT) }

    // Restarts, cancelling any sync still running, whenever the range changes.
    LaunchedEffect(rangeStart, rangeEnd) { repository.syncNow(rangeStart, rangeEnd) }
    // Starts as an empty list, so every day shows "Nothing scheduled" until the first emission.
    val occurrences by repository.observeOccurrences(rangeStart, rangeEnd)
        .collectAsState(initial = emptyList())
    // Grouping keys on the first ten characters of startAt. The lookup below only matches
    // when CALENDAR_DATE_FMT produces exactly that prefix.
    val byDate = remember(occurrences) { occurrences.groupBy { it.startAt.orEmpty().take(10) } }

    Column(modifier = modifier.fillMaxSize()) {
        // In-screen week nav: prev/next week arrows + the range title. Shifting the anchor date
        // retargets the week above, which reruns the sync + observe.
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shifts the selected date rather than weekStart; the weekday is kept, so weekStart
            // moves by exactly seven days.
            IconButton(onClick = { onSelectDate(selectedDate.minusWeeks(1)) }) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Previous week")
            }
            Text(
                text = "${weekStart.format(WEEK_HEADER_FMT)} – ${weekEnd.format(WEEK_HEADER_FMT)}",
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = { onSelectDate(selectedDate.plusWeeks(1)) }) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Next week")
            }
        }
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp)) {
            for (day in days) {
                // Days with no bucket get an empty list and fall into the empty-state branch.
                val dayItems = byDate[day.format(CALENDAR_DATE_FMT)].orEmpty()
                // Prefixes keep header and empty-state keys distinct from each other for the same
                // day.
                item(key = "header_$day") {
                    // Compared against the device's current date at composition time, so today's
                    // header is tinted with the primary color.
                    val headerColor = if (day == LocalDate.now()) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurface
                    Text(
                        text = day.format(DAY_LABEL_FMT),
                        style = MaterialTheme.typography.titleSmall,
                        color = headerColor,
                        modifier = Modifier.padding(start = 4.dp, top = 12.dp, bottom = 6.dp),
                    )
                }
                if (dayItems.isEmpty()) {
                    item(key = "empty_$day") {
                        Text("Nothing scheduled", style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(start = 4.dp, end = 4.dp, bottom = 12.dp))
                    }
                } else {
                    // LazyColumn needs unique keys, so localId must not repeat within the week;
                    // stable keys keep row identity across updates.
                    items(dayItems, key = { it.localId }) { occurrence ->
                        OccurrenceRow(occurrence, onClick = { onOpenOccurrence(occurrence) })
                        // Placed inside each item, so the gap follows every row, including the
                        // last of a day.
                        Spacer(Modifier.height(6.dp))
                    }
                }
            }
        }
    }
}
