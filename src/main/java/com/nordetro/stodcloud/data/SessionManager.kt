package com.nordetro.stodcloud.data

import android.content.Context

/**
 * The owner's sign-in, kept across restarts in SharedPreferences. serverUrl is Retrofit's base URL,
 * so it always ends with "/".
 */
class SessionManager(context: Context) {
    private val prefs = context.getSharedPreferences("stod_session", Context.MODE_PRIVATE)

    var serverUrl: String
        get() = prefs.getString("server_url", null) ?: "http://localhost/"
        set(value) = prefs.edit().putString("server_url", value.trim().trimEnd('/') + "/").apply()
    val username: String get() = prefs.getString("username", null).orEmpty()
    val appPassword: String get() = prefs.getString("app_password", null).orEmpty()
    val isLoggedIn: Boolean get() = username.isNotEmpty() && appPassword.isNotEmpty()

    fun save(serverUrl: String, username: String, appPassword: String) {
        this.serverUrl = serverUrl
        prefs.edit().putString("username", username).putString("app_password", appPassword).apply()
    }

    /** Signs out; the server URL stays for the next sign-in. */
    fun clear() {
        prefs.edit().remove("username").remove("app_password").apply()
    }
}
