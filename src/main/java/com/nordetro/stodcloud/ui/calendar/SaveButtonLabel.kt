package com.nordetro.stodcloud.ui.calendar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class SaveButtonLabel(private val savingState: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading savingState.value during composition subscribes the label, so it switches text
        // whenever the flag changes.
        Text(if (savingState.value) "Saving…" else "Save")
    }
}
