/*
 * Owner sign-in form whose only network step is one ping with the typed credentials. signIn checks
 * the remembered fields and sets busy. It then launches a coroutine that builds a client with a
 * fixed Authorization header and pings the server. Only an "ok" status saves the session and calls
 * onLoggedIn. Every failure becomes a message in error, shown above the button, and busy is
 * cleared afterwards so the button works again.
 */
package com.nordetro.stodcloud.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.nordetro.stodcloud.data.SessionManager
import com.nordetro.stodcloud.network.ApiClient
import kotlinx.coroutines.launch
import okhttp3.Credentials
import retrofit2.HttpException

/**
 * Owner sign-in: the credentials are checked against the server (ping.php with Basic auth) and
 * saved in the session only when the server accepts them.
 */
@Composable
fun LoginScreen(
    session: SessionManager,
    onLoggedIn: () -> Unit,
    onStaffLogin: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The server URL and username start from the saved session, so returning to this screen shows
    // the last values; the app password always starts empty.
    var serverUrl by remember { mutableStateOf(session.serverUrl) }
    var username by remember { mutableStateOf(session.username) }
    var appPassword by remember { mutableStateOf("") }
    // True while a request is in flight; it disables the button, so a second tap can't start a
    // parallel sign-in.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    val signIn: () -> Unit = {
        val url = serverUrl.trim()
        val user = username.trim()
        if (url.isEmpty() || user.isEmpty() || appPassword.isEmpty()) {
            error = "Enter the server URL, username and app password."
        } else {
            busy = true
            error = null
            scope.launch {
                try {
                    val api = ApiClient.createWithHeader(url.trimEnd('/') + "/", "Authorization", Credentials.basic(user, appPassword))
                    val res = api.ping()
                    if (res.status == "ok") {
                        // Credentials reach the session only after the server has accepted them,
                        // so a rejected attempt leaves the stored session as it was.
                        session.save(url, user, appPassword)
                        onLoggedIn()
                    } else {
                        // An HTTP success with any other status shows the server's message, or a
                        // generic one when the server sends none.
                        error = res.message ?: "Sign-in failed."
                    }
                } catch (e: HttpException) {
                    // A 401 is reported as bad credentials; any other HTTP error code is shown as
                    // it is.
                    error = if (e.code() == 401) "Wrong username or app password." else "Sign-in failed (HTTP ${e.code()})."
                } catch (e: Exception) {
                    // Any other exception, such as a failed connection, ends here with its
                    // message.
                    error = "Could not reach the server: ${e.message}"
                }
                // Reached on every path that doesn't rethrow, including after onLoggedIn has run.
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
        Text("STOD CLOUD", style = MaterialTheme.typography.headlineSmall)
        Text(
            "Sign in with your server and an app password",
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
            value = username,
            onValueChange = { username = it },
            label = { Text("Username") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = appPassword,
            onValueChange = { appPassword = it },
            label = { Text("App password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth()
        )
        error?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(16.dp))
        Button(onClick = signIn, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Text(if (busy) "Signing in…" else "Sign in")
        }
        TextButton(onClick = onStaffLogin, modifier = Modifier.fillMaxWidth()) {
            Text("Staff sign-in")
        }
    }
}
