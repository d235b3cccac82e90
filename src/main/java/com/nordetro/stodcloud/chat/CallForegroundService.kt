package com.nordetro.stodcloud.chat

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.nordetro.stodcloud.R

/** Foreground service that keeps an audio/video call running, shown as an ongoing notification. */
class CallForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)!!
        // Re-creating an existing channel ID changes nothing, so this runs on each start.
        nm.createNotificationChannel(
            NotificationChannel("call_ongoing", "Ongoing call", NotificationManager.IMPORTANCE_LOW)
        )
        val n: Notification = NotificationCompat.Builder(this, "call_ongoing")
            .setContentTitle("Call in progress")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Microphone and camera types must also be declared for this service in the manifest.
            // The camera type is asked for only with the camera permission (an audio call may lack
            // it), since asking without it throws.
            val camera = if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            } else 0
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or camera)
        } else startForeground(1, n)
        // A killed call service is not restarted by the system.
        return START_NOT_STICKY
    }
}
