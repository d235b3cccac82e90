/*
 * Lays out the home screen as a Scaffold with a sign-out action in the top bar and a lazy list of
 * section cards. The list starts with the update banner when newVersion is non-null. It then shows
 * one card per Section entry, and each tap hands that entry to onOpenSection.
 */
package com.nordetro.stodcloud.ui.dashboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.nordetro.stodcloud.network.AppVersionInfo

/**
 * The owner's home screen: one card per Section, sign-out, and the update banner while a newer
 * build is available.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(
    onOpenSection: (Section) -> Unit,
    onSignOut: () -> Unit,
    newVersion: AppVersionInfo? = null,
    onUpdateClick: () -> Unit = {}
) {
    // The bar and the Scaffold both use the background colour, so the bar blends into the page and
    // only the surface-coloured cards stand out.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("STOD CLOUD") },
                actions = {
                    IconButton(onClick = onSignOut) {
                        // The only action in the bar; it just calls onSignOut.
                        Icon(Icons.Filled.Logout, contentDescription = "Sign out")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background
                )
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { paddingValues ->
        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier
                    .padding(paddingValues)
                    .padding(horizontal = 20.dp)
                    .fillMaxSize()
        ) {
            // A null newVersion leaves the banner out, so the cards start at the top.
            if (newVersion != null) {
                item { UpdateBanner(newVersion, onUpdateClick) }
            }
            // Iterates Section.entries in declaration order, so adding an entry adds a card with
            // its icon and label and needs no other change here.
            items(Section.entries) { section ->
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onOpenSection(section) },
                    shape = MaterialTheme.shapes.large,
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                    elevation = CardDefaults.cardElevation(3.dp)
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                                .fillMaxWidth()
                                .padding(20.dp)
                    ) {
                        // No content description, since the label next to it already names the
                        // section.
                        Icon(
                            imageVector = section.icon,
                            contentDescription = null,
                            modifier = Modifier.size(32.dp),
                            tint = MaterialTheme.colorScheme.primary
                        )
                        // A Spacer has no size of its own, so the horizontal padding alone gives
                        // it a width of 16dp between icon and label.
                        Spacer(Modifier.padding(horizontal = 8.dp))
                        Text(section.label, style = MaterialTheme.typography.titleMedium)
                    }
                }
            }
            // Trailing item: 8dp of empty space after the last card, on top of the 12dp list
            // spacing before it.
            item { Spacer(Modifier.height(8.dp)) }
        }
    }
}
