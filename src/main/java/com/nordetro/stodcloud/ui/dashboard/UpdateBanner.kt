/*
 * Renders a primaryContainer card with an update icon, a line naming the new version, optional
 * release notes, and an Update button whose tap goes straight to onUpdateClick.
 */
package com.nordetro.stodcloud.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.nordetro.stodcloud.network.AppVersionInfo

/** Banner on both dashboards while a newer build is available; Update hands on to onUpdateClick. */
@Composable
fun UpdateBanner(updateInfo: AppVersionInfo, onUpdateClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            Icon(Icons.Filled.SystemUpdate, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimaryContainer)
            // weight(1f) gives the text column all the width the icon and button leave, which
            // keeps the button at the right edge even with long notes.
            Column(Modifier.weight(1f)) {
                // Shows version_name as it arrives; no formatting or comparison happens here.
                Text(
                    "Version ${updateInfo.version_name} is available",
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onPrimaryContainer
                )
                // The notes line appears only when notes is non-null; an empty string still adds
                // an empty Text.
                updateInfo.notes?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onPrimaryContainer)
                }
            }
            // The banner keeps no state and has no dismiss; it disappears only when the caller
            // stops composing it.
            TextButton(onClick = onUpdateClick) { Text("Update") }
        }
    }
}
