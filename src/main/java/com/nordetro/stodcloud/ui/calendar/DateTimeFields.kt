package com.nordetro.stodcloud.ui.calendar

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

private val TIME_FIELD_FMT = DateTimeFormatter.ofPattern("HH:mm")

/** A plain "yyyy-MM-dd" text field; the date reaches onChange once the text parses. */
@Composable
fun DateField(value: LocalDate, modifier: Modifier = Modifier, label: String = "Date", onChange: (LocalDate) -> Unit) {
    var text by remember(value) { mutableStateOf(value.format(CALENDAR_DATE_FMT)) }
    OutlinedTextField(
        value = text,
        onValueChange = { raw ->
            text = raw
            runCatching { LocalDate.parse(raw, CALENDAR_DATE_FMT) }.getOrNull()?.let(onChange)
        },
        label = { Text(label) },
        singleLine = true,
        modifier = modifier,
    )
}

/** A plain "HH:mm" text field; the time reaches onChange once the text parses. */
@Composable
fun TimeField(value: LocalTime, modifier: Modifier = Modifier, label: String = "Time", onChange: (LocalTime) -> Unit) {
    var text by remember(value) { mutableStateOf(value.format(TIME_FIELD_FMT)) }
    OutlinedTextField(
        value = text,
        onValueChange = { raw ->
            text = raw
            runCatching { LocalTime.parse(raw, TIME_FIELD_FMT) }.getOrNull()?.let(onChange)
        },
        label = { Text(label) },
        singleLine = true,
        modifier = modifier,
    )
}
