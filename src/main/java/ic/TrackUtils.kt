package ic

import net.daldetra.apcore.models.RecordingStatus

object TrackUtils {
    fun statusOf(track: Track): RecordingStatus = TODO()
    fun elapsedMillisOf(track: Track): Long = TODO()
    fun elevationGainOf(track: Track): DoubleArray = TODO()
}
