/*
 * Small icon composables with fixed content descriptions for the notes screens' buttons.
 */
package com.nordetro.stodcloud.ui.notes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun BackIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
}

@Composable
internal fun NewNoteIcon() {
    Icon(Icons.Filled.Add, contentDescription = "New note")
}

@Composable
internal fun CloseIcon() {
    // The description names the action, clearing the search, rather than the icon's shape.
    Icon(Icons.Filled.Close, contentDescription = "Clear search")
}
