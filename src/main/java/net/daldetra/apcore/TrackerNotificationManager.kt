/*
 * Holds the title, colour resource and content intent that callers set, and notification reads
 * them each time it builds, so setters take effect only on the next build. On API 26 and later it
 * creates the low-importance channel before building; the platform keeps one channel per id, so
 * repeating this on every build is allowed.
 */
package net.daldetra.apcore

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.powderproject.android.R

/** Builds the recording notification from the title, colour and content intent the screen sets. */
object TrackerNotificationManager {
    private const val CHANNEL = "tracker"
    /**
     * Remains the primary colour until setColorResource is called.
     */
    private var colorRes = R.color.colorPrimary
    private var title = ""
    /**
     * Stays null until set; the notification is then built without a tap action.
     */
    private var contentIntent: PendingIntent? = null

    fun setColorResource(resId: Int) {
        colorRes = resId
    }

    fun setTitle(title: String) {
        this.title = title
    }

    fun setContentIntent(intent: PendingIntent) {
        contentIntent = intent
    }

    fun notification(context: Context): Notification {
        // Channels exist only from API 26; on older versions NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= 26) {
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, context.getString(R.string.record_channel), NotificationManager.IMPORTANCE_LOW)
            )
        }
        // Ongoing means the user cannot swipe it away while TrackerService shows it in the
        // foreground.
        return NotificationCompat.Builder(context, CHANNEL)
            .setContentTitle(title)
            .setContentText(context.getString(R.string.record_notification_text))
            .setSmallIcon(R.drawable.ic_record)
            .setColor(ContextCompat.getColor(context, colorRes))
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .build()
    }
}
