/*
 * Draws a full-width, single-line outlined text field bound to the shared title state, with
 * "Title" as its placeholder.
 */
package com.nordetro.stodcloud.ui.documents

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class TitleFieldContent(
    private val title: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        OutlinedTextField(
            value = title.value,
            onValueChange = { title.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(text = "Title") },
            singleLine = true,
        )
    }
}
