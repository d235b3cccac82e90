/*
 * Staff sign-in request form that posts the typed e-mail to the server and shows the server's
 * answer. requestLink checks the fields, clears old messages and writes the server URL into the
 * session. It then builds a client from that session and posts the address. Success fills info and
 * failure fills error. The two are shown separately, in primary and error colour, and busy
 * disables the button while the request runs.
 */
package com.nordetro.stodcloud.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.nordetro.stodcloud.data.SessionManager
import com.nordetro.stodcloud.network.ApiClient
import kotlinx.coroutines.launch

/**
 * Staff sign-in request: the server e-mails a sign-in link to the staff member. The server URL is
 * stored in the session, where StodCloudApp later verifies the link's token.
 */
@Composable
fun StaffLoginScreen(
    session: SessionManager,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Prefilled from the session, which keeps the URL written by an earlier request even if that
    // request failed.
    var serverUrl by remember { mutableStateOf(session.serverUrl) }
    var email by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var info by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    val requestLink: () -> Unit = {
        val address = email.trim()
        if (serverUrl.isBlank() || address.isEmpty()) {
            error = "Enter the server URL and your e-mail."
        } else {
            busy = true
            error = null
            // Both messages are cleared before the request, so only the newest outcome shows.
            info = null
            scope.launch {
                try {
                    // Written before ApiClient.create(session) runs, so the client is built from a
                    // session that already holds the typed URL; the URL stays stored whatever the
                    // request returns.
                    session.serverUrl = serverUrl
                    // The body is a one-entry map with the trimmed address under "email".
                    val res = ApiClient.create(session).chatStaffLoginRequest(mapOf("email" to address))
                    if (res.status == "ok") {
                        // A message from the server takes priority over the local text on both
                        // paths.
                        info = res.message ?: "A sign-in link was sent to $address. Open it on this device."
                    } else {
                        error = res.message ?: "Could not send the sign-in link."
                    }
                } catch (e: Exception) {
                    // Any exception, HTTP errors included, gets the same prefix followed by its
                    // message.
                    error = "Could not send the sign-in link: ${e.message}"
                }
                busy = false
            }
        }
    }

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp)
    ) {
        // Going back leaves the session untouched unless a request was already sent.
        IconButton(onClick = onBack) {
            Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
        }
        Text("Staff sign-in", style = MaterialTheme.typography.headlineSmall)
        Text(
            "We'll e-mail you a sign-in link for chat",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = serverUrl,
            onValueChange = { serverUrl = it },
            label = { Text("Server URL") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("E-mail") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth()
        )
        info?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = MaterialTheme.colorScheme.primary)
        }
        error?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(16.dp))
        Button(onClick = requestLink, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Text(if (busy) "Sending…" else "Send sign-in link")
        }
    }
}
