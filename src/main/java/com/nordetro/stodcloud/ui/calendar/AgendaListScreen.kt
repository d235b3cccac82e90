/*
 * Shows the next 90 days of calendar occurrences as a list grouped under day headers.
 * AgendaListScreen gets the repository from the application object, asks it to sync that window
 * once, and collects the occurrences the repository observes for the same window, so the list
 * redraws as stored data changes. OccurrenceRow turns each occurrence's start text, location type
 * and reminder into a card.
 */
package com.nordetro.stodcloud.ui.calendar

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.VideoCall
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.nordetro.stodcloud.StodCloudApplication
import com.nordetro.stodcloud.data.local.CalendarOccurrenceEntity
import com.nordetro.stodcloud.ui.common.EmptyState
import com.nordetro.stodcloud.ui.common.RowCard
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Occurrence start text is parsed with this pattern, and text in any other shape makes the parse
 * fail so the row shows no time.
 */
val CALENDAR_DATETIME_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
val CALENDAR_DATE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd")
private val TIME_DISPLAY_FMT = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
internal val DAY_HEADER_FMT = DateTimeFormatter.ofPattern("EEE, MMM d")

@Composable
fun AgendaListScreen(
    modifier: Modifier = Modifier,
    onOpenOccurrence: (CalendarOccurrenceEntity) -> Unit
) {
    val context = LocalContext.current
    val repo = remember { (context.applicationContext as StodCloudApplication).calendarRepository }
    // Both bounds are remembered, so the window stays fixed while the screen stays composed. The
    // end is today plus 90 days, and both are date-only strings.
    val today = remember { LocalDate.now().format(CALENDAR_DATE_FMT) }
    val end = remember { LocalDate.now().plusDays(90).format(CALENDAR_DATE_FMT) }

    // Keyed on Unit, the sync starts once when the screen enters composition and does not rerun on
    // recomposition.
    LaunchedEffect(Unit) { repo.syncNow(today, end) }

    // The initial value is an empty list, so the empty state shows until the first emission
    // arrives.
    val occurrences by repo.observeOccurrences(today, end).collectAsState(emptyList())

    if (occurrences.isEmpty()) {
        EmptyState(Icons.Filled.CalendarMonth, "No upcoming events. Tap + to schedule one.", modifier)
        return
    }

    // Group by the date part ("yyyy-MM-dd") of the occurrence start, in date order
    val grouped = remember(occurrences) {
        // take(10) keeps the date prefix of the start text. A null start becomes the empty key,
        // which sorts first because keys compare as strings.
        occurrences.groupBy { it.startAt.orEmpty().take(10) }.toSortedMap()
    }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp)
    ) {
        grouped.forEach { (dateKey, dayItems) ->
            item(key = "header_$dateKey") {
                // A key that is not a valid ISO date, such as the empty key, falls back to the raw
                // key as its label.
                val dateLabel = runCatching {
                    LocalDate.parse(dateKey).format(DAY_HEADER_FMT)
                }.getOrDefault(dateKey)
                Text(
                    text = dateLabel,
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(start = 4.dp, top = 12.dp, bottom = 6.dp)
                )
            }
            // Items are keyed by localId, so each occurrence needs a distinct localId across all
            // days, since LazyColumn rejects duplicate keys.
            items(dayItems, key = { it.localId }) { occ ->
                OccurrenceRow(occ = occ, onClick = { onOpenOccurrence(occ) })
                Spacer(Modifier.height(6.dp))
            }
        }
    }
}

@Composable
fun OccurrenceRow(occ: CalendarOccurrenceEntity, onClick: () -> Unit) {
    val startDateTime = runCatching {
        LocalDateTime.parse(occ.startAt, CALENDAR_DATETIME_FMT)
    }.getOrNull()

    // All-day events get a fixed label. A timed event whose start fails to parse gets an empty
    // string, which the subtitle then drops.
    val timeDisplay = if (occ.allDay) {
        "All day"
    } else {
        startDateTime?.toLocalTime()?.format(TIME_DISPLAY_FMT) ?: ""
    }

    // Any other locationType value, including null, gets the generic calendar icon.
    val icon = when (occ.locationType) {
        "virtual" -> Icons.Filled.VideoCall
        "physical" -> Icons.Filled.LocationOn
        else -> Icons.Filled.CalendarMonth
    }

    // Only non-blank parts are joined, so a time of "2:30 PM" with a blank location gives just
    // "2:30 PM", and two blanks give an empty subtitle.
    val subtitle = listOfNotNull(
        timeDisplay.takeIf { it.isNotBlank() },
        occ.locationText?.takeIf { it.isNotBlank() }
    ).joinToString(" · ")

    RowCard(
        icon = icon,
        title = occ.title.orEmpty(),
        subtitle = subtitle,
        onClick = onClick,
        trailing = {
            if (occ.reminderMinutesBefore != null) {
                // The bell shows for any non-null reminder value, including zero minutes.
                Icon(
                    Icons.Filled.Notifications,
                    contentDescription = "Reminder set",
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    )
}
