/*
 * A foreground service that, on each start, marks the current track Active, creating one if none
 * exists, and then listens for GPS fixes. Each fix is appended to the track's last segment, and
 * the distance and climb from the previous point are added. onDestroy stops the updates and pauses
 * the track through RideModeManager.stopRide, which adds the active time. The companion flag
 * running is true between onCreate and onDestroy.
 */
package net.daldetra.apcore

import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import net.daldetra.apcore.models.Track
import net.daldetra.apcore.models.TrackPoint
import net.daldetra.apcore.models.TrackSegment
import logging.Logger
import net.daldetra.apcore.models.RecordingStatus
import net.daldetra.aputils.map.CoordinateConverter

/** Records GPS fixes into the current track while it runs, in the foreground. */
class TrackerService : Service(), LocationListener {
    private val locationManager get() = getSystemService(LOCATION_SERVICE) as LocationManager

    /**
     * Binding is not supported; the service runs only through start commands.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification uses whatever title, colour and intent TrackerNotificationManager holds
        // at this moment.
        startForeground(NOTIFICATION_ID, TrackerNotificationManager.notification(this))
        RideModeManager.withTrack { db, current ->
            val track = current ?: db.insert(Track())
            // Only a track that is not already Active gets a new segment and a fresh resumedAt. A
            // repeated start command during recording therefore neither splits the track nor
            // resets its timer; for example, a Paused track with 2 segments gets a third.
            if (track.status != RecordingStatus.Active) {
                track.segments?.add(TrackSegment())
                track.status = RecordingStatus.Active
                track.resumedAt = SystemClock.elapsedRealtime()
            }
        }
        try {
            // Fixes are requested at most every 1000 ms, with no minimum distance. Without
            // permission, the service stays in the foreground but records nothing.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper())
        } catch (e: SecurityException) {
            Logger.logWarning(e, "No location permission to record")
        }
        // START_STICKY asks the system to restart the service after it is killed, which calls
        // onStartCommand again and resumes the track.
        return START_STICKY
    }

    override fun onLocationChanged(location: Location) = RideModeManager.withTrack { _, track ->
        val points = track?.segments?.lastOrNull()?.points ?: return@withTrack
        // The first point of a segment adds no distance or climb, because there is no previous
        // point.
        points.lastOrNull()?.let { last ->
            val metres = FloatArray(1)
            // distanceBetween works in degrees, so the stored raw coordinates are converted back
            // first.
            Location.distanceBetween(
                CoordinateConverter.toLatitude(last.rawLat), CoordinateConverter.toLongitude(last.rawLng),
                location.latitude, location.longitude, metres
            )
            track.distance += metres[0]
            val climb = location.altitude - last.elevation
            // For example, going from 100 m to 95 m gives a climb of -5, so descent grows by 5.
            if (climb > 0) track.ascent += climb else track.descent -= climb
        }
        // The point is added after the deltas are computed, so it becomes the previous point for
        // the next fix.
        points.add(TrackPoint(CoordinateConverter.toRaw(location.latitude), CoordinateConverter.toRaw(location.longitude), location.altitude, location.time))
    }

    override fun onDestroy() {
        // Updates are removed before the track is paused, so no later fix lands in a paused track.
        locationManager.removeUpdates(this)
        RideModeManager.stopRide()
        running = false
        super.onDestroy()
    }

    companion object {
        private const val NOTIFICATION_ID = 5
        /**
         * Per process only; set in onCreate and cleared in onDestroy.
         */
        private var running = false

        fun isRunning(): Boolean = running
    }
}
