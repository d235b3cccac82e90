/*
 * Fetches the Firebase Cloud Messaging token and registers it with the chat API under fcm_token.
 */
package com.nordetro.stodcloud

import com.google.firebase.messaging.FirebaseMessaging
import com.nordetro.stodcloud.network.StodApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.tasks.await

internal class RegisterPushTokenEffect(
        private val chatApi: StodApi,
) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            // await suspends until the task finishes; a failed task throws and skips registration.
            val token = FirebaseMessaging.getInstance().token.await()
            chatApi.chatRegisterPushToken(mapOf("fcm_token" to token))
        } catch (_: Exception) {
            // Failures to fetch or register the token are ignored.
        }
    }
}
