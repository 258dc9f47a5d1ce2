/*
 * Runs a short-lived foreground service whose notification opens CameraActivity when tapped.
 * onCreate registers the notification channel before building the notification, because a
 * Notification.Builder given CHANNEL_ID needs that channel to exist. It then wraps an immutable
 * PendingIntent for CameraActivity into the notification, enters the foreground with
 * startForeground, and schedules its own shutdown on the main looper.
 */
package com.taltato.camera

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.taltato.camera.activity.CameraActivity

class AlgoForegroundService: Service() {
    companion object {
        const val CHANNEL_ID = "camera_channel_id"
        const val CHANNEL_NAME = "camera_channel_name"
        const val ONGOING_NOTIFICATION_ID = 1
    }

    /**
     * Returns null, so clients cannot bind to this service; it can only be started.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null;
    }

    override fun onCreate() {
        super.onCreate()
        val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)

        val notificationIntent = Intent(this, CameraActivity::class.java)
        // FLAG_IMMUTABLE stops the notification's receiver from altering the wrapped intent, and
        // newer Android versions require every PendingIntent to declare its mutability.
        val flags = PendingIntent.FLAG_IMMUTABLE
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, flags)

        val notification: Notification =
            Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("Camera Foreground Service")
                .setContentText("Camera running...")
                .setSmallIcon(R.drawable.bg_mode_camera_photo)
                .setContentIntent(pendingIntent)
                .setTicker("Ticker text")
                .build()

        startForeground(ONGOING_NOTIFICATION_ID, notification)
        // The service only stays in the foreground for a short while, then removes its notification and stops.
        val handler = Handler(Looper.getMainLooper())
        // Because the handler uses the main looper, the shutdown runs on the main thread 5000 ms
        // after onCreate.
        handler.postDelayed({
            Log.i("AlgoForegroundService", "close AlgoForegroundService")
            stopForeground(ONGOING_NOTIFICATION_ID)
            stopSelf()
        }, 5000)
    }
}
