/*
 * Shows one day's calendar occurrences with previous and next day navigation. The selected date
 * becomes a string key that drives a repository sync and a Flow of that day's occurrences, which
 * is collected as Compose state. Items are sorted by start time and drawn as rows. Taps on a row
 * or a chevron only call the caller's callbacks, so the caller must pass back a new selectedDate
 * for the screen to move.
 */
package com.nordetro.stodcloud.ui.calendar

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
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
import com.nordetro.stodcloud.data.CalendarRepository
import com.nordetro.stodcloud.data.local.CalendarOccurrenceEntity
import com.nordetro.stodcloud.ui.common.EmptyState
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.collections.emptyList

/**
 * Full weekday name, short month and unpadded day, such as "Tuesday, Mar 4" in an English default
 * locale.
 */
private val DAY_TITLE_FMT = DateTimeFormatter.ofPattern("EEEE, MMM d")

@Composable
fun DayTimelineScreen(
    modifier: Modifier = Modifier,
    selectedDate: LocalDate,
    onChangeDate: (LocalDate) -> Unit,
    onOpenOccurrence: (CalendarOccurrenceEntity) -> Unit,
) {
    val ctx: Context = LocalContext.current
    // Looked up once and kept across recompositions; the cast throws ClassCastException if the
    // application object is not StodCloudApplication.
    val repo: CalendarRepository = remember {
        (ctx.applicationContext as StodCloudApplication).calendarRepository
    }

    // The same string is used as both range start and end, so the sync and the query each cover
    // exactly this one day; it is rebuilt only when selectedDate changes.
    val dateStr = remember(selectedDate) { selectedDate.format(CALENDAR_DATE_FMT) }

    // Sync on load/date change
    LaunchedEffect(dateStr) { repo.syncNow(rangeStart = dateStr, rangeEnd = dateStr) }

    // Starts from an empty list, so the empty state shows until the repository's first emission.
    val items by repo.observeOccurrences(rangeStart = dateStr, rangeEnd = dateStr)
        .collectAsState(initial = emptyList())

    // sortedBy is stable, so occurrences with equal startAt keep the repository's order; sorting
    // reruns only when a new list arrives.
    val sorted = remember(items) {
        items.sortedBy { it.startAt }
    }

    Column(modifier.fillMaxSize()) {
        // Day nav header
        Row(
            Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // LocalDate arithmetic crosses month and year boundaries, e.g. 2024-03-01 minus one
            // day gives 2024-02-29.
            IconButton(onClick = { onChangeDate(selectedDate.minusDays(1)) }) {
                Icon(Icons.Filled.ChevronLeft, contentDescription = "Previous day")
            }
            Text(
                text = selectedDate.format(DAY_TITLE_FMT),
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center
            )
            IconButton(onClick = { onChangeDate(selectedDate.plusDays(1)) }) {
                Icon(Icons.Filled.ChevronRight, contentDescription = "Next day")
            }
        }

        if (sorted.isEmpty()) {
            EmptyState(Icons.Filled.CalendarMonth, "No events on this day.")
        } else {
            Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
                // Every occurrence is composed at once, each followed by a 6dp spacer, including
                // the last.
                sorted.forEach { occ ->
                    OccurrenceRow(occ) { onOpenOccurrence(occ) }
                    Spacer(Modifier.height(6.dp))
                }
            }
        }
    }
}
