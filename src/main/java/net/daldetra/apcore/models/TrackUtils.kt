package net.daldetra.apcore.models

import android.os.SystemClock

object TrackUtils {
    fun statusOf(track: Track): RecordingStatus = track.status

    /** Recorded time in ms, still running while the track is active. */
    fun elapsedMillisOf(track: Track): Long =
        track.activeMillis + if (track.status == RecordingStatus.Active) SystemClock.elapsedRealtime() - track.resumedAt else 0

    /** [gain, loss] in metres. */
    fun elevationGainOf(track: Track): DoubleArray = doubleArrayOf(track.ascent, track.descent)
}
