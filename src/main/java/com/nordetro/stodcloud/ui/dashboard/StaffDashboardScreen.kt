/*
 * Shows the home screen for a staff user who has chat-only access: a top bar with a logout action,
 * a greeting, an optional update banner, and one pressable card that opens the chat. The only
 * state the screen keeps is the card's press tracking. Every action goes back to the caller
 * through the onOpenChat, onLogout and onUpdateClick callbacks. The banner is drawn only when
 * updateInfo is non-null, so the caller controls whether it shows by passing or withholding that
 * value.
 */
package com.nordetro.stodcloud.ui.dashboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.nordetro.stodcloud.network.AppVersionInfo

/**
 * The opt-in is required because TopAppBar and TopAppBarDefaults are marked as experimental
 * Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StaffDashboardScreen(
    modifier: Modifier = Modifier,
    displayName: String,
    onOpenChat: () -> Unit,
    onLogout: () -> Unit,
    updateInfo: AppVersionInfo? = null,
    onUpdateClick: () -> Unit = {}
) {
    // The scaffold body uses the same background colour as the top bar's container, so the bar and
    // the content below it read as one surface.
    val backgroundColor = MaterialTheme.colorScheme.background

    Scaffold(
        modifier = modifier,
        topBar = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The greeting and the banner sit in the topBar slot beside the app bar, so the
                // scaffold's paddingValues include their height and the card below is pushed under
                // them rather than overlapped.
                TopAppBar(
                    title = { Text("STOD CLOUD") },
                    actions = {
                        IconButton(onClick = onLogout) {
                            Icon(Icons.Filled.Logout, contentDescription = "Logout")
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.background
                    )
                )
                // The two padding modifiers add together: 20dp left and right, 4dp on top, and 4 +
                // 12 = 16dp at the bottom.
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier
                            .padding(horizontal = 20.dp, vertical = 4.dp)
                            .padding(bottom = 12.dp)
                ) {
                    Text("Welcome, $displayName", style = MaterialTheme.typography.headlineSmall)
                    Text(
                        "Staff chat access",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // The spacer is inside the same check as the banner, so no empty 12dp gap is
                    // left when there is no update.
                    if (updateInfo != null) {
                        Spacer(Modifier.height(12.dp))
                        UpdateBanner(updateInfo, onUpdateClick)
                    }
                }
            }
        },
        containerColor = backgroundColor
    ) { paddingValues ->
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                    .padding(paddingValues)
                    .padding(20.dp)
                    .fillMaxSize()
        ) {
            // remember keeps one interaction source across recompositions, so the press state that
            // isPressed reads stays tied to the same card.
            val interactionSource = remember { MutableInteractionSource() }
            val isPressed by interactionSource.collectIsPressedAsState()
            // indication = null turns off the ripple, so the elevation drop from 3dp to 1dp while
            // pressed is the card's only press feedback.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(interactionSource = interactionSource, indication = null, onClick = onOpenChat),
                shape = MaterialTheme.shapes.large,
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                elevation = CardDefaults.cardElevation(if (isPressed) 1.dp else 3.dp)
            ) {
                Row(
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier
                            .fillMaxWidth()
                            .padding(20.dp)
                ) {
                    // The icon has no content description because the "Team Chat" title beside it
                    // already labels the card for accessibility.
                    Icon(
                        imageVector = Icons.Filled.Chat,
                        contentDescription = null,
                        modifier = Modifier.size(40.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                    // A Spacer with no size takes its padding as its width, so 12dp on each side
                    // gives a 24dp gap between the icon and the text.
                    Spacer(Modifier.padding(horizontal = 12.dp))
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text("Team Chat", style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "Friendly or serious chat",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }

            // This note sits below the card inside the padded body column, so it scrolls with
            // nothing and stays fixed under the card.
            Spacer(Modifier.height(20.dp))
            Text(
                "You've been given access to STOD CLOUD Chat only. This is your home — use it any time instead of the back button.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Start
            )
        }
    }
}
