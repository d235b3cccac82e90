// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessaging, which
// cannot run here (no Google services; Firebase is not initialised under Robolectric). It holds only
// what the app calls: getInstance() and token. The token is an id this stand-in makes itself, one per
// process, in place of an FCM registration token.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val installToken = "stand-in-" + UUID.randomUUID().toString()

    /**
     * Completes at once with a fixed id; the real task completes after FCM registration.
     */
    val token: Task<String>
        get() = Tasks.forResult(installToken)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
