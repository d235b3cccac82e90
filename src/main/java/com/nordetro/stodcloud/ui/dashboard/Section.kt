/*
 * Enumerates the dashboard sections, pairing each one with the text label and filled Material icon
 * that represent it.
 */
package com.nordetro.stodcloud.ui.dashboard

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.StickyNote2
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each constant's ordinal and the order values() returns, so moving an
 * entry changes both.
 */
enum class Section(val label: String, val icon: ImageVector) {
    DRIVE("Drive", Icons.Filled.Cloud),
    DOCUMENTS("Documents", Icons.Filled.Description),
    NOTES("Notes", Icons.Filled.StickyNote2),
    PHOTOS("Photos", Icons.Filled.Photo),
    CHAT("Chat", Icons.Filled.Chat),
    CALENDAR("Calendar", Icons.Filled.CalendarMonth),
}
