package com.nordetro.stodcloud.data

import android.content.Context

/**
 * A staff member's chat-only sign-in (X-Chat-Token), kept across restarts. The server is the one
 * the staff sign-in screen stored in SessionManager, where the sign-in link is verified too.
 */
class StaffChatSession(context: Context) {
    private val prefs = context.getSharedPreferences("stod_staff_session", Context.MODE_PRIVATE)
    private val session = SessionManager(context)

    val serverUrl: String get() = session.serverUrl
    val chatToken: String get() = prefs.getString("chat_token", null).orEmpty()
    val chatUserId: Int get() = prefs.getInt("chat_user_id", 0)
    val displayName: String get() = prefs.getString("display_name", null).orEmpty()
    val isLoggedIn: Boolean get() = chatToken.isNotEmpty()

    fun save(chatToken: String, chatUserId: Int, displayName: String) {
        prefs.edit().putString("chat_token", chatToken).putInt("chat_user_id", chatUserId)
            .putString("display_name", displayName).apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
