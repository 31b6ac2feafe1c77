package net.daldetra.apcore

import android.app.PendingIntent

object TrackerNotificationManager {
    fun setColorResource(resId: Int): Unit = TODO()
    fun setTitle(title: String): Unit = TODO()
    fun setContentIntent(intent: PendingIntent): Unit = TODO()
}
