// Stand-in for the self-hosted server: recurrence expansion of calendar events.
package com.nordetro.stodcloud.server

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters

val DATETIME_FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

/** Reads "yyyy-MM-dd HH:mm[:ss]", the ISO "T" form, or a bare date (midnight); null when unreadable. */
fun parseDateTime(s: String?): LocalDateTime? {
    val t = s?.trim()?.replace('T', ' ')?.removeSuffix("Z") ?: return null
    return runCatching {
        when {
            t.length == 10 -> LocalDate.parse(t).atStartOfDay()
            else -> LocalDateTime.of(LocalDate.parse(t.take(10)), LocalTime.parse(t.drop(11)))
        }
    }.getOrNull()
}

fun LocalDateTime.fmt(): String = format(DATETIME_FMT)

private val DAY_CODES = mapOf("MO" to DayOfWeek.MONDAY, "TU" to DayOfWeek.TUESDAY, "WE" to DayOfWeek.WEDNESDAY,
    "TH" to DayOfWeek.THURSDAY, "FR" to DayOfWeek.FRIDAY, "SA" to DayOfWeek.SATURDAY, "SU" to DayOfWeek.SUNDAY)

/** Week days of a weekly rule: "MO,WE", "Monday", or numbers (0 or 7 = Sunday, 1 = Monday). */
fun parseByDay(byday: String?): Set<DayOfWeek>? {
    val days = byday.orEmpty().split(',', ' ', ';').map { it.trim().uppercase() }.filter { it.isNotEmpty() }
    if (days.isEmpty()) return emptySet()
    return days.map { d ->
        d.toIntOrNull()?.let { n -> if (n in 0..7) DayOfWeek.of(if (n == 0) 7 else n) else return null }
            ?: DAY_CODES[d.take(2)] ?: return null
    }.toSet()
}

/** Original starts of the series, in order, up to and including [limit]. */
fun CalendarEvent.originalStarts(limit: LocalDateTime): List<LocalDateTime> {
    val out = mutableListOf<LocalDateTime>()
    val step = interval.coerceAtLeast(1).toLong()
    // true when the series has ended before t (count reached, past until, past the limit)
    fun done(t: LocalDateTime) = t > limit ||
        (endType == "count" && out.size >= (count ?: 1)) ||
        (endType == "until" && until != null && t.toLocalDate() > until)
    when (freq) {
        "daily", "monthly", "yearly" -> {
            var k = 0L
            while (true) {
                val t = when (freq) {
                    "daily" -> start.plusDays(k * step)
                    "monthly" -> start.plusMonths(k * step)
                    else -> start.plusYears(k * step)
                }
                if (done(t)) break
                out += t
                k++
            }
        }
        "weekly" -> {
            val days = parseByDay(byday).orEmpty().ifEmpty { setOf(start.dayOfWeek) }.sorted()
            val firstWeek = start.toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            var w = 0L
            while (true) {
                val week = firstWeek.plusWeeks(w * step)
                for (d in days) {
                    val date = week.plusDays(d.value - 1L)
                    if (date < start.toLocalDate()) continue
                    val t = date.atTime(start.toLocalTime())
                    if (done(t)) return out
                    out += t
                }
                w++
            }
        }
        else -> if (!done(start)) out += start
    }
    return out
}

/** One occurrence as it shows after its override: effective times and texts. */
class Occurrence(val event: CalendarEvent, val originalStart: LocalDateTime, val override: OccurrenceOverride?) {
    val start: LocalDateTime get() = override?.start ?: originalStart
    val end: LocalDateTime
        get() = override?.end ?: originalStart.plus(java.time.Duration.between(event.start, event.end))
    val title: String get() = override?.title ?: event.title
    val description: String? get() = override?.description ?: event.description
    val locationType: String? get() = override?.locationType ?: event.locationType
    val locationText: String? get() = override?.locationText ?: event.locationText
}

/** Occurrences (not cancelled) that start in [from, to), as the app files them by start day. */
fun CalendarEvent.occurrencesIn(from: LocalDateTime, to: LocalDateTime): List<Occurrence> {
    // An occurrence moved by a "this" edit may come from after the range; look that far too.
    val limit = (overrides.keys + to).max()
    return originalStarts(limit).mapNotNull { t ->
        val occ = Occurrence(this, t, overrides[t])
        occ.takeIf { occ.override?.cancelled != true && occ.start >= from && occ.start < to }
    }
}

/**
 * The original start of the occurrence the app names by [t]: the app knows an occurrence by the
 * start it was listed with, which for a moved occurrence is its new start.
 */
fun CalendarEvent.findOccurrence(t: LocalDateTime): LocalDateTime? {
    overrides.entries.firstOrNull { !it.value.cancelled && it.value.start == t }?.let { return it.key }
    if (overrides[t]?.cancelled == true) return null
    return originalStarts(t).lastOrNull()?.takeIf { it == t }
}
