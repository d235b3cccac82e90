/*
 * Application subclass that builds the app-wide objects when the process starts: a session
 * manager, notes and calendar repositories backed by the local database, and the call engine. Both
 * repositories get an API factory that returns a client only while the session is logged in, and
 * both run in one shared IO-bound coroutine scope. A connectivity callback asks both repositories
 * to sync whenever an internet-capable network becomes available.
 */
package com.nordetro.stodcloud

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.nordetro.stodcloud.chat.WebRtcEngine
import com.nordetro.stodcloud.data.CalendarRepository
import com.nordetro.stodcloud.data.NotesRepository
import com.nordetro.stodcloud.data.SessionManager
import com.nordetro.stodcloud.data.local.AppDatabase
import com.nordetro.stodcloud.network.ApiClient
import com.nordetro.stodcloud.network.StodApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class StodCloudApplication : Application() {
    lateinit var session: SessionManager
        private set
    lateinit var notesRepository: NotesRepository
        private set
    lateinit var calendarRepository: CalendarRepository
        private set

    /**
     * Application-wide scope for repository sync work, handed to the repositories at
     * construction so they run their coroutines in it.
     */
    val applicationScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // Set first because the provider lambdas below read it, and reading a lateinit field
        // before it is assigned throws.
        session = SessionManager(this)
        val db = AppDatabase.getInstance(this)
        notesRepository = NotesRepository(
            dao = db.noteDao(),
            // Built from the session on each call, so a sign-in that saves a new server URL is
            // synced against that server.
            apiProvider = { if (session.isLoggedIn) ApiClient.create(session) else null },
            scope = applicationScope,
        )
        // Uses the same per-call provider as notes, so both repositories get a null client while
        // signed out.
        calendarRepository = CalendarRepository(
            dao = db.calendarDao(),
            apiProvider = { if (session.isLoggedIn) ApiClient.create(session) else null },
            scope = applicationScope,
        )
        // Registered only after both repositories are assigned, since the callback reads them and
        // lateinit fields throw if read before assignment.
        registerNetworkCallback()
        WebRtcEngine.init(this)
    }

    private fun registerNetworkCallback() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        cm.registerNetworkCallback(request, object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                notesRepository.requestSync()
                calendarRepository.requestSync()
            }
        })
    }
}
