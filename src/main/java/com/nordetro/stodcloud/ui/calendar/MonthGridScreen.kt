/*
 * Draws a calendar month as a grid of day cells and fills each in-month day with the titles of its
 * stored occurrences. The visible month is local state seeded from selectedDate. From it the code
 * derives the grid's first Sunday, the rows that touch the month, and the month's first and last
 * day as range strings. Those strings key both a sync request and the repository's observed
 * occurrence list. That list is grouped by the date prefix of startAt and looked up per cell, so
 * paging the month starts a new sync and observes a new list.
 */
package com.nordetro.stodcloud.ui.calendar

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.nordetro.stodcloud.StodCloudApplication
import com.nordetro.stodcloud.data.local.CalendarOccurrenceEntity
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter

/**
 * Full month name and four-digit year, formatted in the default locale, for the header between the
 * arrows.
 */
private val MONTH_TITLE_FMT = DateTimeFormatter.ofPattern("MMMM yyyy")
/**
 * Sunday-first order; it must match the gridStart rule below, or the column headers and the day
 * columns drift apart.
 */
private val WEEKDAY_INITIALS = listOf("S", "M", "T", "W", "T", "F", "S")

/**
 * Month view: the month containing [selectedDate] as a Sunday-first grid of days, each with the
 * titles of its occurrences. Tapping a day calls [onDateSelected]; tapping a title calls
 * [onOccurrenceTap]. The arrows page months without changing the selected date.
 */
@Composable
fun MonthGridScreen(
    modifier: Modifier = Modifier,
    selectedDate: LocalDate,
    onDateSelected: (LocalDate) -> Unit,
    onOccurrenceTap: (CalendarOccurrenceEntity) -> Unit,
) {
    val context = LocalContext.current
    val repository = remember {
        (context.applicationContext as StodCloudApplication).calendarRepository
    }
    // Keyed on selectedDate: a new selected date resets the shown month to the one containing it,
    // while the arrows only replace this local value.
    var month by remember(selectedDate) { mutableStateOf(YearMonth.from(selectedDate)) }
    val first = month.atDay(1)
    // Same Sunday-first rule as the week view.
    val gridStart = first.minusDays(first.dayOfWeek.value.toLong() % 7)
    // Builds six rows of seven days from gridStart, then drops rows that hold no day of the month.
    // Example: a 28-day month beginning on a Sunday has gridStart equal to its first day and keeps
    // 4 rows, while a 31-day month beginning on a Saturday needs all 6.
    val weeks = (0 until 6).map { w -> (0..6).map { gridStart.plusDays(w * 7L + it) } }
        .filter { week -> week.any { YearMonth.from(it) == month } }
    // The range covers only the month's first to last day, not the neighbouring days that pad the
    // grid. Both strings are recomputed only when month changes.
    val rangeStart = remember(month) { first.format(CALENDAR_DATE_FMT) }
    val rangeEnd = remember(month) { month.atEndOfMonth().format(CALENDAR_DATE_FMT) }

    // Runs syncNow once per range. When the month changes, the keys change, so the running call is
    // cancelled and a sync for the new range starts.
    LaunchedEffect(rangeStart, rangeEnd) { repository.syncNow(rangeStart, rangeEnd) }
    val occurrences by repository.observeOccurrences(rangeStart, rangeEnd)
        .collectAsState(initial = emptyList())
    // Keys are the first ten characters of startAt, so a day finds its occurrences only if its
    // CALENDAR_DATE_FMT string equals that prefix exactly. Regrouping happens only when a new list
    // arrives.
    val byDate = remember(occurrences) { occurrences.groupBy { it.startAt.orEmpty().take(10) } }

    // The whole screen scrolls, since six rows of cells at least 64dp tall plus the headers can be
    // taller than the viewport.
    Column(modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = { month = month.minusMonths(1) }) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Previous month")
            }
            Text(
                text = month.format(MONTH_TITLE_FMT),
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = { month = month.plusMonths(1) }) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Next month")
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp)) {
            WEEKDAY_INITIALS.forEach {
                Text(it, style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
            }
        }
        weeks.forEach { week ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp)) {
                week.forEach { day ->
                    val inMonth = YearMonth.from(day) == month
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 64.dp)
                            .border(0.5.dp, MaterialTheme.colorScheme.outlineVariant)
                            .clickable { onDateSelected(day) }
                            .padding(2.dp),
                    ) {
                        Text(
                            text = day.dayOfMonth.toString(),
                            style = MaterialTheme.typography.labelMedium,
                            color = when {
                                // The selected date is checked first, so it keeps the primary
                                // colour even when it falls on a padding day of a neighbouring
                                // month.
                                day == selectedDate -> MaterialTheme.colorScheme.primary
                                inMonth -> MaterialTheme.colorScheme.onSurface
                                else -> MaterialTheme.colorScheme.outline
                            },
                        )
                        // Only days of this month are in the observed range.
                        if (inMonth) {
                            // Shows one ellipsized line per occurrence, in the order the list
                            // arrived. A tap on a title goes to its own clickable, which sits
                            // inside the day's clickable cell.
                            byDate[day.format(CALENDAR_DATE_FMT)].orEmpty().forEach { occ ->
                                Text(
                                    text = occ.title.orEmpty(),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.primary,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.clickable { onOccurrenceTap(occ) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
