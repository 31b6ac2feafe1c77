package net.daldetra.apcore

import android.os.SystemClock
import net.daldetra.apcore.models.Track
import io.realm.Realm
import net.daldetra.apcore.models.RecordingStatus
import net.daldetra.aputils.map.Location

/** The track being recorded, kept as the first Track of the recording store. */
object RideModeManager {
    /** Runs block on the current track (null if none) as one change the Record screen hears of. */
    fun withTrack(block: (Realm, Track?) -> Unit) = RealmProvider.getRealm(SportManager).use { db ->
        db.executeTransaction { block(it, it.where(Track::class.java).findFirst()) }
    }

    fun stopRide() = withTrack { _, track ->
        if (track?.status == RecordingStatus.Active) {
            track.activeMillis += SystemClock.elapsedRealtime() - track.resumedAt
            track.status = RecordingStatus.Paused
        }
    }

    fun deleteTrack() = withTrack { db, track -> track?.let { db.delete(it) } }

    /** The track is done recording and waits for a name. */
    fun resetNameInput() = withTrack { _, track ->
        track?.title = null
        track?.status = RecordingStatus.Finished
    }

    /** Moves the track to the main store under name with a new id; returns its start, if any. */
    fun finishTrack(name: String): Location? {
        var finished: Track? = null
        withTrack { db, track -> track?.let { db.delete(it); finished = it } }
        val track = finished ?: return null
        RealmProvider.open(SportManager).use { db ->
            db.executeTransaction {
                track.id = (it.where(Track::class.java).findAll().maxOfOrNull { t -> t.id } ?: 0) + 1
                track.title = name
                it.insert(track)
            }
        }
        val start = track.segments?.firstNotNullOfOrNull { it.points?.firstOrNull() } ?: return null
        return Location(start.rawLng, start.rawLat)
    }
}
